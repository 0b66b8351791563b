package com.dalvaro.remote.model

/**
 * The commands for one drive tick: each addressed wheel with its
 * command, and `driven`, the wheels that apply their demand (by
 * default every addressed wheel).
 */
internal data class DriveFrame(
    val commands: Map<Wheel, RiderCommand>,
    val driven: Set<Wheel> = commands.keys,
) {
    init {
        // Every driven wheel must be in commands; DISARMED passes because both sets are empty.
        require(commands.keys.containsAll(driven)) {
            "a wheel can only be driven if it is addressed"
        }
        if (driven.size > 1) {
            // With more than one driven wheel the turn is already spent on
            // the pair, so no command may carry a steer of its own.
            for (command in commands.values) {
                require(command.steer == 0) {
                    "a frame that drives two wheels has spent the turn on the pair " +
                        "and states none"
                }
            }
        }
        // All wheels of one board must carry the same inputs.
        commands.entries
            .groupBy({ it.key.node }, { it.value.inputs })
            .values.forEach { perBoard ->
                require(perBoard.toSet().size == 1) {
                    "every wheel of one board carries that board's one arm level"
                }
            }
    }

    /** The nodes this frame reaches, distinct and sorted. */
    val boards: List<Int> get() = commands.keys.map { it.node }.distinct().sorted()

    /** A board's wheels, sorted, as (wheel, its command). */
    fun wheelsOf(node: Int): List<Pair<Wheel, RiderCommand>> =
        commands.entries
            .filter { it.key.node == node }
            .sortedBy { it.key }
            .map { it.key to it.value }

    companion object {
        /** An empty frame: no wheel is addressed. */
        val DISARMED = DriveFrame(emptyMap())

        /**
         * One tick's frame from the demand and steer, spread over
         * [targets] per its mode:
         *
         * - SINGLE, BOUND: the same command on every wheel.
         * - DIFFERENTIAL: the right wheel gets the [DriveMix] right
         *   value, every other wheel the left value.
         * - RIGID: the lowest wheel of the leader board carries the
         *   turn, every other wheel is given demand 0; `driven` is
         *   that wheel alone.
         */
        fun of(targets: DriveTargets, command: RiderCommand, steer: Int = 0): DriveFrame =
            when (targets.mode) {
                DriveMode.SINGLE, DriveMode.BOUND ->
                    DriveFrame(targets.wheels.associateWith { command })
                DriveMode.DIFFERENTIAL -> {
                    // Example: demand 100, steer 40 gives left 120 and right 80.
                    val pair = DriveMix.of(command.demand, steer)
                    DriveFrame(
                        targets.wheels.associateWith {
                            // Every wheel here is driven, so with two wheels init rejects the
                            // frame unless the resulting commands carry steer 0; the turn lives
                            // only in the left/right split.
                            command.withDemand(
                                if (it == targets.right) pair.right else pair.left,
                            )
                        },
                    )
                }
                DriveMode.RIGID -> {
                    // led is null when the leader board has no wheel among the targets; driven is
                    // then empty and no wheel applies its demand.
                    val led = targets.wheels.filter { it.node == targets.leader }.minOrNull()
                    DriveFrame(
                        targets.wheels.associateWith {
                            // Only led is driven, so init's no-steer rule does not apply and its
                            // steer may stand.
                            if (it == led) command.withTurn(steer) else command.withDemand(0)
                        },
                        driven = setOfNotNull(led),
                    )
                }
            }
    }
}
