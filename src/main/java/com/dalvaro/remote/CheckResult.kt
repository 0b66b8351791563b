/*
 * Three outcomes a check can report: pass, fail, or inconclusive.
 */
package com.dalvaro.remote

enum class CheckResult { PASS, FAIL, INCONCLUSIVE }
