package com.dalvaro.remote.model

/**
 * One missing setting: which [setting] is left to set, and the [board] it belongs to, or null when it is not tied
 * to a single board.
 */
data class Missing(
    val setting: MissingSetting,
    val board: Int?,
)
