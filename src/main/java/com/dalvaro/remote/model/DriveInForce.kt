package com.dalvaro.remote.model

/**
 * The drive the current nodes allow: the targets, the mode derived
 * for them, and the reason the drive is refused, if it is.
 *
 * - A drivable link: [targets] set, [derived] its mode, [refusal] null.
 * - A refused link: [targets] without wheels, [derived] the mode read
 *   (or null), [refusal] the reason.
 * - Nothing to drive: [NONE].
 */
data class DriveInForce(
    val targets: DriveTargets,
    val derived: DriveMode?,
    val refusal: DriveRefusal?,
) {
    /** The mode of [targets]. */
    val mode: DriveMode get() = targets.mode

    companion object {
        val NONE = DriveInForce(DriveTargets.NONE, null, null)

        /**
         * Derives the drive from the node list and the per-node reads:
         * [mode] and [frame] per motor controller (1 means rigid and
         * steer), [motors] the motor count per motor controller, [side]
         * per wheel (1 means right), [leader] per motor controller, and
         * [turnAxis] whether a two-wheel drive mixes a turn.
         */
        fun of(
            nodes: List<NodeInfo>,
            mode: (Int) -> Int?,
            frame: (Int) -> Int?,
            motors: (Int) -> Int?,
            side: (Wheel) -> Int?,
            leader: (Int) -> Int?,
            turnAxis: Boolean,
        ): DriveInForce {
            val mcs = nodes.filter { it.isMotorController }.map { it.address }
            // An unread motor count gives no wheels here; bindingUnread below makes that refuse as
            // UNREAD rather than shrink the drive.
            val wheels = mcs.flatMap { mc -> (0 until (motors(mc) ?: 0)).map { Wheel(mc, it) } }
            // A motor controller whose motor count is not read yet holds the mode back.
            val bindingUnread = mcs.any { motors(it) == null }
            val (derivedMode, caught) =
                derive(nodes, mcs, mode, frame, bindingUnread, wheels.size, turnAxis)
            if (caught != null) return refused(derivedMode, caught)
            if (derivedMode == null) return NONE
            precondition(derivedMode, mcs, wheels, side, leader)?.let {
                return refused(derivedMode, it)
            }
            if (derivedMode == DriveMode.SINGLE) {
                return DriveInForce(DriveTargets(DriveMode.SINGLE, wheels), derivedMode, null)
            }
            return DriveInForce(
                DriveTargets(
                    derivedMode,
                    wheels,
                    rightWheel(derivedMode, wheels, side),
                    rigidLeader(derivedMode, mcs, leader),
                ),
                derivedMode,
                null,
            )
        }

        /**
         * A refusal keeps no wheels, so nothing is driven; SINGLE only fills the mode when none
         * was derived.
         */
        private fun refused(derived: DriveMode?, why: DriveRefusal): DriveInForce =
            DriveInForce(DriveTargets(derived ?: DriveMode.SINGLE, emptyList()), derived, why)

        /** The derived mode and the refusal it earns, if any: anything
         *  still unread refuses as [DriveRefusal.UNREAD], motor
         *  controllers that differ in mode or frame as
         *  [DriveRefusal.DISAGREE]. */
        private fun derive(
            nodes: List<NodeInfo>,
            mcs: List<Int>,
            mode: (Int) -> Int?,
            frame: (Int) -> Int?,
            bindingUnread: Boolean,
            wheels: Int,
            turnAxis: Boolean,
        ): Pair<DriveMode?, DriveRefusal?> {
            val rigidByNode = mcs.map { mc -> mode(mc)?.let { it == 1 } }
            val steerByNode = mcs.map { mc -> frame(mc)?.let { it == 1 } }
            // This is checked before mcs.isEmpty, so an unread node class refuses as UNREAD even
            // on a list with no motor controller.
            val unread = nodes.any { it.nodeClass == null } ||
                rigidByNode.contains(null) || steerByNode.contains(null) ||
                bindingUnread
            return when {
                unread -> Pair(null, DriveRefusal.UNREAD)
                mcs.isEmpty() -> Pair(null, null) // nothing addressable
                // Null reads are already out, so any second value means the controllers disagree,
                // such as one rigid and one not.
                rigidByNode.toSet().size > 1 || steerByNode.toSet().size > 1 ->
                    Pair(null, DriveRefusal.DISAGREE)
                else -> {
                    // first() is safe because mcs is not empty and every controller agrees. Rigid
                    // needs both mode and frame to read 1.
                    val rigid = rigidByNode.first() == true && steerByNode.first() == true
                    Pair(modeOf(rigid, wheels, turnAxis), null)
                }
            }
        }

        /**
         * Rigid wins over wheel count. One wheel is SINGLE even with turnAxis set, and zero wheels
         * falls through to DIFFERENTIAL or BOUND.
         */
        private fun modeOf(rigid: Boolean, wheels: Int, turnAxis: Boolean): DriveMode =
            if (rigid) {
                DriveMode.RIGID
            } else if (wheels == 1) {
                DriveMode.SINGLE
            } else if (turnAxis) {
                DriveMode.DIFFERENTIAL
            } else {
                DriveMode.BOUND
            }

        /**
         * The refusal a mode that drives both sides earns when its
         * preconditions do not hold: two motor controllers for RIGID,
         * two wheels otherwise, a readable and single leader for RIGID,
         * and a single right wheel for DIFFERENTIAL.
         */
        private fun precondition(
            mode: DriveMode,
            mcs: List<Int>,
            wheels: List<Wheel>,
            side: (Wheel) -> Int?,
            leader: (Int) -> Int?,
        ): DriveRefusal? = when {
            !mode.drivesBoth -> null
            // RIGID counts motor controllers and the other modes count wheels, so two boards of
            // one wheel each pass as two.
            mode == DriveMode.RIGID && mcs.size != 2 -> DriveRefusal.NOT_TWO
            mode != DriveMode.RIGID && wheels.size != 2 -> DriveRefusal.NOT_TWO
            // This comes before NO_LEADER because rigidLeader also returns null on a missing read;
            // the order keeps an unread leader from being reported as none.
            mode == DriveMode.RIGID && mcs.any { leader(it) == null } -> DriveRefusal.UNREAD
            mode == DriveMode.RIGID && rigidLeader(mode, mcs, leader) == null ->
                DriveRefusal.NO_LEADER
            // No UNREAD check precedes this, so an unread side also reports NO_RIGHT_WHEEL.
            mode == DriveMode.DIFFERENTIAL && rightWheel(mode, wheels, side) == null ->
                DriveRefusal.NO_RIGHT_WHEEL
            else -> null
        }

        /** For RIGID, the one motor controller whose leader read is not
         *  0; null if any read is missing or there is not exactly one. */
        private fun rigidLeader(mode: DriveMode, mcs: List<Int>, leader: (Int) -> Int?): Int? =
            when {
                mode != DriveMode.RIGID -> null
                // Any missing read yields null, even if exactly one of the read controllers is
                // nonzero.
                mcs.any { leader(it) == null } -> null
                else -> mcs.filter { leader(it) != 0 }.singleOrNull()
            }

        /** For DIFFERENTIAL, the one wheel whose side reads 1 (right);
         *  null if any side is unread or there is not exactly one. */
        private fun rightWheel(mode: DriveMode, wheels: List<Wheel>, side: (Wheel) -> Int?): Wheel? =
            when {
                mode != DriveMode.DIFFERENTIAL -> null
                wheels.any { side(it) == null } -> null
                else -> wheels.filter { side(it) == 1 }.singleOrNull()
            }
    }
}
