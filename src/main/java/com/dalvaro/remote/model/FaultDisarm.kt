package com.dalvaro.remote.model

/**
 * A [FaultLamp] paired with the address it concerns.
 */
data class FaultDisarm(
    val lamp: FaultLamp,
    val address: Int,
)
