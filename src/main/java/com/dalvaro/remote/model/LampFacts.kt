package com.dalvaro.remote.model

/** What a board tells the lamp grid: its address and its IMU model, null while not read. */
data class LampFacts(
    val address: Int,
    val imuModel: Int?,
) {
    /** Only a model read as 0 means no IMU is fitted. */
    val imuFitted: Boolean get() = imuModel != 0
}
