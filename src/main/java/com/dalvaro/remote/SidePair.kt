package com.dalvaro.remote

/** How many of a board's motors are on the right. */
sealed interface SidePair {
    data object BothRight : SidePair
    data class OneRight(val right: Int) : SidePair
    /**
     * NoneRight is a known answer; only Unknown means not read.
     */
    data object NoneRight : SidePair

    /** Not known yet. */
    data object Unknown : SidePair
}
