/*
 * Sealed set of setup notices, each carrying the refusal, blocking reason, leader address or store
 * key behind it.
 */
package com.dalvaro.remote

import com.ixlalin.protocol.checks.Refusal
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.store.Key

sealed interface SetupNotice {
    data class CheckRefused(val refusal: Refusal) : SetupNotice
    data class CheckUnavailable(val reason: Blocked) : SetupNotice
    data class LeaderUnread(val address: Int) : SetupNotice
    data class BusUnread(val key: Key) : SetupNotice
    data class OutOfRange(val key: Key) : SetupNotice
    /**
     * Uses the Orientation refusal type, unlike CheckRefused, which carries the checks Refusal.
     */
    data class FrameRefused(val refusal: Orientation.Refusal) : SetupNotice
    data class LevelUnavailable(val reason: Blocked) : SetupNotice
}
