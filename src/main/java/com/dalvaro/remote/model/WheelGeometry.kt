package com.dalvaro.remote.model

import kotlin.math.PI
import kotlin.math.roundToLong

/**
 * Converts an encoder edge count to millimetres from the wheel's pole pairs and diameter (mm):
 * millimetres per edge is `pi * diameter / (polePairs * EDGES_PER_ELECTRICAL_REV)`.
 */
data class WheelGeometry(val polePairs: Int, val diameterMm: Int) {
    /**
     * Example: 15 pole pairs, 165 mm diameter, 90 edges: 90 × π × 165 / 90 ≈ 518.4, rounded to 518
     * mm.
     */
    fun millimetres(edges: Long): Long =
        (edges * PI * diameterMm / (polePairs * EDGES_PER_ELECTRICAL_REV)).roundToLong()

    companion object {
        /** Encoder edges per electrical revolution. */
        private const val EDGES_PER_ELECTRICAL_REV = 6

        /** Null unless both inputs are present and positive. */
        fun of(polePairs: Int?, diameterMm: Int?) =
            if (polePairs != null && polePairs > 0 && diameterMm != null && diameterMm > 0)
                // Rejecting zero pole pairs keeps the division finite.
                WheelGeometry(polePairs, diameterMm) else null
    }
}
