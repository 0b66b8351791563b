package com.dalvaro.remote.model

import com.ixlalin.protocol.linkctl.DriveCmd
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The differential mix: one stick drives both wheels as
 *
 *     left  = forward + steer / 2
 *     right = forward - steer / 2
 *
 * kept inside [-limit, limit].
 */
internal object DriveMix {
    fun of(
        forward: Int,
        steer: Int,
        limit: Int = DriveCmd.FULL_SCALE,
    ): WheelPair {
        // Division truncates toward zero, so steer 3 gives half 1.
        val half = steer / 2
        // A turn larger than the limit on its own pivots in place at the limit.
        if (abs(half) > limit) {
            // Example: limit 100, steer 300 gives half 150, so left 100 and right -100.
            return WheelPair(sign(half) * limit, -sign(half) * limit)
        }

        var left = forward + steer / 2
        var right = forward - steer / 2

        // Shift both wheels by the same amount back inside the limit
        // instead of clamping each wheel on its own, so the difference
        // between them (the turn) is kept.
        if (max(left, right) > limit) {
            // Example: limit 100, forward 90, steer 40 gives 110/70, shifted by -10 to 100/60.
            // Since abs(half) is at most limit, the other wheel stays inside too.
            val shift = limit - max(left, right)
            left += shift
            right += shift
        } else if (min(left, right) < -limit) {
            val shift = -limit - min(left, right)
            left += shift
            right += shift
        }

        return WheelPair(left, right)
    }

    private fun sign(value: Int): Int = if (value < 0) -1 else 1
}
