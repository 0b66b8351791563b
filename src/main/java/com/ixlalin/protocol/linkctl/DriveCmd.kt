package com.ixlalin.protocol.linkctl

/**
 * A follower drive command (0x11, [LEN] bytes).
 */
data class DriveCmd(
    val kind: DriveKind,
    /** Setpoint, counts in [-FULL_SCALE, FULL_SCALE]. */
    val value: Int,
    /** Steering, counts in [-FULL_SCALE, FULL_SCALE]. */
    val steer: Int,
    val motor: Int,
) {
    fun encode(): ByteArray {
        val out = ByteArray(LEN)
        out[0] = kind.value.toByte()
        wrU16(out, 1, value)
        wrU16(out, 3, steer)
        out[MOTOR_OFF] = motor.toByte()
        return out
    }

    companion object {
        const val MOTOR_OFF = 5
        /**
         * LEN is 6: kind, two 16-bit words, then the motor byte.
         */
        const val LEN = MOTOR_OFF + 1
        const val FULL_SCALE = 32767

        fun decode(b: ByteArray): DriveCmd? {
            // Shorter bodies are rejected; bytes past LEN are ignored.
            if (b.size < LEN) return null
            return DriveCmd(DriveKind.fromU8(rdU8(b, 0)), rdI16(b, 1), rdI16(b, 3), rdU8(b, MOTOR_OFF))
        }
    }
}
