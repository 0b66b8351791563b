package com.dalvaro.remote

/**
 * Whether the `rigid` flags of a pair agree.
 */
sealed interface FramePair {
    /** All flags agree: one shared value. */
    data class Agree(val rigid: Boolean) : FramePair

    /** Flags disagree: each known flag by index. */
    data class Differ(val rigid: Map<Int, Boolean>) : FramePair

    /** No flag known. */
    data object Unknown : FramePair
}
