package com.dalvaro.remote.model

/**
 * One cause's bit in the fault mask.
 */
enum class FaultCause(
    val bit: Int,
) {
    /**
     * Each bit equals a FaultLamp bit; MACHINE and CONFIG have no cause.
     */
    COMMS_LOSS(0x1),
    TILT_STOP(0x2),
    IMU_LOSS(0x4),
    LATCH_A(0x10),
    LATCH_B(0x20),
    MOTOR_HALL(0x100),
    MOTOR_CAL(0x200),
    MOTOR_PERIOD(0x400),
    MOTOR_ARM(0x800),
}
