package com.dalvaro.remote

/**
 * What holds back arming, if anything.
 */
sealed interface MachineArm {
    /** Nothing holds back arming. */
    data object None : MachineArm

    /**
     * The boards report different frames; [rigid] is per board.
     */
    data class FramesDiffer(val rigid: Map<Int, Boolean>) : MachineArm

    /** No frame has been read yet; [peerFound] tells whether the peer board was found. */
    data class FrameUnread(val peerFound: Boolean) : MachineArm

    /**
     * The frame is rigid, but the side pair is not exactly one board on the right.
     */
    data class SideNotOneRight(val pair: SidePair) : MachineArm

    /** Only differing frames refuse arming outright. */
    val refuses: Boolean get() = this is FramesDiffer
}
