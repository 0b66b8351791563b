package com.dalvaro.remote.model

/**
 * Frame counts for a link: [frames] is how many arrived; [longestGapMs] is the longest silence
 * between them.
 */
data class FrameStats(
    val frames: Int,
    val longestGapMs: Long,
)
