/*
 * Names four tones: muted, primary, caution and warning.
 */
package com.dalvaro.remote.ui.theme

internal enum class Tone { MUTED, PRIMARY, CAUTION, WARNING }
