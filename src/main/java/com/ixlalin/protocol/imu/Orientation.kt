package com.ixlalin.protocol.imu

/**
 * How the IMU chip sits in the machine, from its stored frame: `imu.axis_role` names the chip axis
 * (1 x, 2 y, 3 z; 0 unset) of [pitch, up], `imu.axis_sign` one sign per chip axis x, y, z (a
 * negative sign flips that axis). The pitch axis points right, so the third chip axis points
 * forward; the machine's right, forward and up must be a rotation of the chip's x, y and z.
 *
 * On the board, x points to its right edge, y to its forward edge and z out of the component side.
 */
object Orientation {
    /** Why a frame is not a placement. */
    enum class FrameError { ROLES, ACCEL }

    /** Why a frame is refused: a sign that is not ±1, roles that do not name two chip axes, a mirror image. */
    enum class Refusal { NOT_A_SIGN, ROLES, MIRRORED }

    /** Which side of the board faces down (or which face up). */
    enum class Face { COMPONENT_UP, COMPONENT_DOWN, FORWARD_EDGE_DOWN, REAR_EDGE_DOWN, LEFT_EDGE_DOWN, RIGHT_EDGE_DOWN }

    /** Which side of the board faces the machine's forward. */
    enum class Heading { FORWARD, REAR, LEFT, RIGHT, COMPONENT, BACK }

    /**
     * A placement of the board: what faces down and what faces forward, with the [roles] (as in
     * force) and [signs] that store it.
     */
    data class Pose(val face: Face, val heading: Heading, val roles: List<Int>, val signs: List<Int>)

    /** The roles an unset role stands for: pitch on x, up on z. */
    private val DEFAULT_ROLES = listOf(1, 3)

    /** The 24 placements, by face then heading. */
    val POSES: List<Pose> = buildList {
        for (pitch in 1..3) for (up in 1..3) for (bits in 0 until 8) {
            poseOf(listOf(pitch, up), List(3) { if ((bits shr it) and 1 == 1) -1 else 1 })?.let { add(it) }
        }
    }.sortedWith(compareBy({ it.face }, { it.heading }))

    /** The roles in force: each unset (0) role replaced by its default. */
    fun effectiveRoles(roles: List<Int>): List<Int> =
        roles.mapIndexed { i, r -> if (r == 0) DEFAULT_ROLES.getOrElse(i) { 0 } else r }

    /**
     * [FrameError.ROLES] when the roles in force do not name two different chip axes,
     * [FrameError.ACCEL] when the signs read through them give a mirror image. A sign counts only
     * by whether it is negative, so a missing (0) sign keeps its axis.
     */
    fun frameError(signs: List<Int>, roles: List<Int>): FrameError? {
        val axes = axes(roles) ?: return FrameError.ROLES
        return if (handedness(axes) * axes.fold(1) { acc, a -> acc * signOf(signs, a) } < 0) FrameError.ACCEL else null
    }

    /** Null when the frame is a placement: every sign ±1, two chip axes named, a rotation. */
    fun check(signs: List<Int>, roles: List<Int>): Refusal? = when {
        signs.any { it != 1 && it != -1 } -> Refusal.NOT_A_SIGN
        else -> when (frameError(signs, roles)) {
            null -> null
            FrameError.ROLES -> Refusal.ROLES
            FrameError.ACCEL -> Refusal.MIRRORED
        }
    }

    /** The placement a frame describes, or null when [check] refuses it. */
    fun poseOf(roles: List<Int>, signs: List<Int>): Pose? {
        if (check(signs, roles) != null) return null
        val (_, forward, up) = checkNotNull(axes(roles))
        val face = when (up * signOf(signs, up)) {
            3 -> Face.COMPONENT_UP
            -3 -> Face.COMPONENT_DOWN
            2 -> Face.REAR_EDGE_DOWN
            -2 -> Face.FORWARD_EDGE_DOWN
            1 -> Face.LEFT_EDGE_DOWN
            else -> Face.RIGHT_EDGE_DOWN
        }
        val heading = when (forward * signOf(signs, forward)) {
            2 -> Heading.FORWARD
            -2 -> Heading.REAR
            1 -> Heading.RIGHT
            -1 -> Heading.LEFT
            3 -> Heading.COMPONENT
            else -> Heading.BACK
        }
        return Pose(face, heading, effectiveRoles(roles), signs)
    }

    /** The chip axes of [right (pitch), forward, up], or null when the roles name no two axes. */
    private fun axes(roles: List<Int>): List<Int>? {
        val r = effectiveRoles(roles)
        val pitch = r.getOrElse(0) { 0 }
        val up = r.getOrElse(1) { 0 }
        if (pitch !in 1..3 || up !in 1..3 || pitch == up) return null
        return listOf(pitch, 6 - pitch - up, up)
    }

    private fun signOf(signs: List<Int>, axis: Int): Int = if (signs.getOrElse(axis - 1) { 0 } < 0) -1 else 1

    /** +1 when the axes are x, y, z in cyclic order, -1 when they are swapped. */
    private fun handedness(axes: List<Int>): Int = if ((axes[1] - axes[0] + 3) % 3 == 1) 1 else -1
}
