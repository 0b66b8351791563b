package com.dalvaro.remote

/** What one motor of a board was read to have; each null until read. */
data class MotorFacts(
    val countsPerAmp: Int? = null,
    val polePairs: Int? = null,
    val diameterMm: Int? = null,
)
