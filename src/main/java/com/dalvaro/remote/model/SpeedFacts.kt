package com.dalvaro.remote.model

/**
 * What one wheel's speed is computed from: its board, its measured rate and the calibration read
 * from that board. Null means not read; zero or less means not set. [side] 1 is right.
 */
data class SpeedFacts(
    val address: Int,
    val wheelRateQ12: Int,
    val polePairs: Int?,
    val diameterMm: Int?,
    val side: Int?,
    val motor: Int,
)
