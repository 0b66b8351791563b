package com.dalvaro.remote

/** The rotation check of the board on screen: each step's result, null while it has not run. */
data class RotationCheck(
    val level: CheckResult? = null,
    val forwardLean: CheckResult? = null,
)
