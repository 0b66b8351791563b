package com.dalvaro.remote

/** What the two boards report about the vehicle's frame, side and leader. */
data class Machine(
    val frame: FramePair,
    val side: SidePair,
    val peerFound: Boolean = false,
    val leader: LeaderPair = LeaderPair.Unknown,
) {
    /**
     * What holds back arming, derived from [frame] and [side].
     */
    val armStatement: MachineArm get() = when (frame) {
        is FramePair.Differ -> MachineArm.FramesDiffer(frame.rigid)
        is FramePair.Unknown -> MachineArm.FrameUnread(peerFound)
        is FramePair.Agree ->
            if (frame.rigid && side !is SidePair.OneRight) MachineArm.SideNotOneRight(side)
            else MachineArm.None
        else -> MachineArm.None
    }

    /**
     * Whether the two boards disagree, in one of three shapes:
     *
     *  - they report different frames;
     *  - both report the right side;
     *  - they agree on a rigid frame and neither is right-sided.
     */
    val disagrees: Boolean get() = run {
        val f = frame
        // Only NoneRight and BothRight sides count here, so an Unknown side under an agreed rigid
        // frame is not a disagreement.
        f is FramePair.Differ ||
            side is SidePair.BothRight ||
            (f is FramePair.Agree && f.rigid && side is SidePair.NoneRight)
    }

    /**
     * The state before anything has been read.
     */
    companion object {
        /**
         * Both pairs are Unknown, so armStatement gives FrameUnread with peerFound false.
         */
        val UNKNOWN = Machine(FramePair.Unknown, SidePair.Unknown)
    }
}
