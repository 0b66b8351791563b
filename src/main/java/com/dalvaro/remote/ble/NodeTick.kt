package com.dalvaro.remote.ble

import com.dalvaro.remote.model.RiderCommand

/**
 * One node's share of an outbound tick: which planes to carry this tick
 * ([frames]) and the driving input each drive frame carries.
 *
 * The inputs frame always carries [command]; drive frames are emitted per
 * rank in ascending rank order, after the inputs frame.
 */
data class NodeTick(
    val node: Int,
    val command: RiderCommand,
    val frames: TickFrames,
    /** Rank → the command its drive frame carries. */
    val drives: Map<Int, RiderCommand>,
) {
    /**
     * DRIVE_ONLY skips the inputs frame and INPUTS_ONLY skips drives; any other value carries
     * both.
     */
    fun pdus(src: Int): List<ByteArray> = buildList {
        if (frames != TickFrames.DRIVE_ONLY) add(command.inputsPdu(src, node))
        if (frames != TickFrames.INPUTS_ONLY) {
            // Sorting gives ascending rank whatever the map's own order.
            for ((rank, rankCommand) in drives.toSortedMap()) {
                add(rankCommand.drivePdu(src, node, rank))
            }
        }
    }
}
