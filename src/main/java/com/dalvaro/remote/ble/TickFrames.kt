package com.dalvaro.remote.ble

/** Which frames the current mode sends each tick. */
enum class TickFrames {
    DRIVE_ONLY,

    BOTH,

    INPUTS_ONLY,
}
