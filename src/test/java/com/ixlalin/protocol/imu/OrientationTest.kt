package com.ixlalin.protocol.imu

import com.ixlalin.protocol.imu.Orientation.Face
import com.ixlalin.protocol.imu.Orientation.FrameError
import com.ixlalin.protocol.imu.Orientation.Heading
import com.ixlalin.protocol.imu.Orientation.Refusal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrientationTest {
    @Test
    fun framesAreRefusedForRolesMirrorsAndNonSigns() {
        val plus = listOf(1, 1, 1)
        // Unset roles stand for pitch on x and up on z; unread signs keep their axes.
        assertEquals(listOf(1, 3), Orientation.effectiveRoles(listOf(0, 0)))
        assertNull(Orientation.frameError(listOf(0, 0, 0), listOf(0, 0)))
        assertNull(Orientation.check(plus, listOf(0, 0)))
        // Up on x with pitch left at its default x names one axis twice.
        assertEquals(FrameError.ROLES, Orientation.frameError(plus, listOf(0, 1)))
        assertEquals(Refusal.ROLES, Orientation.check(plus, listOf(2, 4)))
        // One flipped axis, or two axes swapped, is a mirror; both together are a rotation again.
        assertEquals(FrameError.ACCEL, Orientation.frameError(listOf(1, 1, -1), listOf(1, 3)))
        assertEquals(Refusal.MIRRORED, Orientation.check(plus, listOf(2, 3)))
        assertNull(Orientation.check(listOf(1, 1, -1), listOf(2, 3)))
        assertNull(Orientation.check(listOf(-1, -1, 1), listOf(1, 3)))
        assertEquals(Refusal.NOT_A_SIGN, Orientation.check(listOf(1, 0, 1), listOf(1, 3)))
    }

    @Test
    fun posesNameEveryPlacementOnce() {
        assertEquals(
            Orientation.Pose(Face.COMPONENT_UP, Heading.FORWARD, listOf(1, 3), listOf(1, 1, 1)),
            Orientation.poseOf(listOf(0, 0), listOf(1, 1, 1)),
        )
        // Upside down, turned about the forward axis.
        assertEquals(Face.COMPONENT_DOWN to Heading.FORWARD,
            Orientation.poseOf(listOf(1, 3), listOf(-1, 1, -1))?.let { it.face to it.heading })
        // On its rear edge with the component side facing forward: up is +y, forward +z, x left.
        assertEquals(Face.REAR_EDGE_DOWN to Heading.COMPONENT,
            Orientation.poseOf(listOf(1, 2), listOf(-1, 1, 1))?.let { it.face to it.heading })
        assertNull(Orientation.poseOf(listOf(1, 3), listOf(1, 1, -1)))

        val poses = Orientation.POSES
        assertEquals(24, poses.size)
        assertEquals(24, poses.map { it.face to it.heading }.toSet().size)
        for (p in poses) assertEquals(p, Orientation.poseOf(p.roles, p.signs))
        // Forward is never along the up axis, so each face has four headings.
        for (f in Face.entries) assertEquals(4, poses.count { it.face == f })
    }
}
