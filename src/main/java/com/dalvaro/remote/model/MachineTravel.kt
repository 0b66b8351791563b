package com.dalvaro.remote.model

/**
 * How far the whole machine has travelled, as the mean across its boards.
 *
 * [Distance] is the mean of the boards' millimetres, reported when every board has a distance.
 *
 * [Edges] is the mean edge count, reported when at least one board has only edges. Both are the mean across
 * boards, so the readout does not grow with every board added.
 */
sealed interface MachineTravel {
    /**
     * Mean across boards, truncated by integer division, so it does not grow as boards are added.
     */
    data class Distance(val millimetres: Long) : MachineTravel

    data class Edges(val edges: Long) : MachineTravel
}
