/*
 * Defines a four-constant enum with no fields or behaviour.
 */
package com.dalvaro.remote

enum class Blocked { NO_TELEMETRY, NOT_READ, AWAITING_ARM, AWAITING_RESTART }
