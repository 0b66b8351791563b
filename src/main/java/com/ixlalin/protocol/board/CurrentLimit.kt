package com.ixlalin.protocol.board

import com.ixlalin.protocol.store.Fields

/**
 * Converts current limits in milliamps to board counts.
 */
object CurrentLimit {
    val CURRENT_CAL = 100L..819L
    /**
     * 16384 * 1000 / 100 = 163840 mA. Capping the request here bounds the later multiply by the
     * calibration.
     */
    val LIMIT_REQUEST_CAP_MA = 16384L * 1000 / CURRENT_CAL.first
    const val MAX_LIMIT_COUNTS = 16383L

    /** The stored noise floor, clamped into its valid range. */
    fun noiseFloorCounts(stored: Long): Long = stored.coerceIn(Fields.NOISE_FLOOR)
    /**
     * Calibration is clamped to 100..819 first; for example, 2000 mA at cal 500 gives 2000 * 500 /
     * 1000 = 1000 counts.
     */
    fun requestCounts(ma: Long, cal: Long): Long = ma.coerceAtMost(LIMIT_REQUEST_CAP_MA) * cal.coerceIn(CURRENT_CAL) / 1000

    /**
     * Wire limit for a request: scaled, then clamped between the noise floor and [MAX_LIMIT_COUNTS].
     */
    fun limitCounts(ma: Long, cal: Long, noiseFloor: Long): Long =
        requestCounts(ma, cal).coerceIn(noiseFloorCounts(noiseFloor), MAX_LIMIT_COUNTS)

    /**
     * Never negative: a limit at or below the clamped noise floor gives 0.
     */
    fun fullScaleCounts(limitCounts: Long, noiseFloor: Long): Long =
        (limitCounts - noiseFloorCounts(noiseFloor)).coerceIn(0L, 32767L)
}
