package com.ixlalin.protocol.linkctl

/**
 * The state report a leader broadcasts (0x10, [ENCODED_LEN] bytes, or
 * [TWO_MOTOR_LEN] when a second motor telemetry block is present).
 * The follower's source for lean, the rider demand, faults and motor state.
 */
data class CyclicState(
    /** Helm pitch / roll. */
    val pitch: Int,
    val roll: Int,
    /** Shaft speed, signed. */
    val wheelSpeed: Int,
    val battery: Int,
    /** The leader's mode byte. */
    val mode: Int,
    val fault: Int,
    val flags: Int,
    /** Peer torque demand the leader emits. */
    val peerDemand: Int,
    val wheelPos: Int,
    /** The leader's own obs words. */
    val obs: CyclicObs,
    val wheelRate: Int,
    /** The leader's unified machine state. */
    val machine: Int,

    /**
     * The leader's own measured state for one motor, carried in this message.
     * Present only from a two-motor leader; null otherwise.
     */
    val motor1: CyclicMotor? = null,
) {
    /** Whether the rider-present switch is made. */
    fun riderPresent(): Boolean = flags and FLAG_RIDER != 0

    /** Whether the drivetrain is the leader. */
    fun leader(): Boolean = flags and FLAG_LEADER != 0

    /** Whether the link is the follower. */
    fun follower(): Boolean = flags and FLAG_FOLLOWER != 0

    /** Whether the leader has announced a fresh boot it expects us to re-arm. */
    fun rearm(): Boolean = flags and FLAG_REARM != 0

    /** Whether the leader is mid-reboot. */
    fun reboot(): Boolean = flags and FLAG_REBOOT != 0

    /** Whether the leader reports its peer as silent. */
    fun peerSilent(): Boolean = flags and FLAG_PEER_SILENT != 0

    /** Whether any of [FAULT_A_BITS] is set in [fault]. */
    fun faultA(): Boolean = fault and FAULT_A_BITS != 0

    /** Whether the leader is holding a re-arm lockdown. */
    fun lockdown(): Boolean = flags and FLAG_LOCKDOWN != 0

    /**
     * Writes 34 bytes, or 46 with motor1; each field keeps only its low 8, 16 or 32 bits.
     */
    fun encode(): ByteArray {
        val out = ByteArray(if (motor1 == null) ENCODED_LEN else TWO_MOTOR_LEN)
        wrU16(out, 0, pitch)
        wrU16(out, 2, roll)
        wrU16(out, 4, wheelSpeed)
        wrU16(out, 6, battery)
        out[8] = mode.toByte()
        // Packed layout: fault sits at odd offset 9, straight after the one-byte mode.
        wrU16(out, 9, fault)
        out[11] = flags.toByte()
        wrU16(out, 12, peerDemand)
        wrU16(out, 14, wheelPos)
        // The obs block must occupy bytes 16 to 27, between OBS_OFF and WHEEL_RATE_OFF.
        obs.encode().copyInto(out, OBS_OFF)
        // toLong sign-extends and wrU32 keeps the low 32 bits, so -1 goes out as FF FF FF FF and
        // decodes back to -1.
        wrU32(out, WHEEL_RATE_OFF, wheelRate.toLong())
        wrU16(out, MACHINE_OFF, machine)
        // Only a two-motor state writes this block; its presence alone picks the 46-byte length.
        motor1?.encode()?.copyInto(out, MOTOR1_OFF)
        return out
    }

    companion object {
        /** Length of the fixed head before the obs block. */
        const val OBS_OFF = 16
        const val ENCODED_LEN = 34
        const val WHEEL_RATE_OFF = 28
        /**
         * Offsets: wheelRate 28..31, machine 32..33, giving ENCODED_LEN 34.
         */
        const val MACHINE_OFF = WHEEL_RATE_OFF + 4

        /** Optional second motor block. */
        const val MOTOR1_OFF = MACHINE_OFF + 2
        /**
         * MOTOR1_OFF is 34, so the motor block takes the last 12 bytes.
         */
        const val TWO_MOTOR_LEN = 46

        // Flags.
        const val FLAG_RIDER = 0x01
        const val FLAG_LEADER = 0x02
        const val FLAG_FOLLOWER = 0x04
        const val FLAG_REARM = 0x08
        const val FLAG_REBOOT = 0x10
        const val FLAG_PEER_SILENT = 0x20
        const val FLAG_LOCKDOWN = 0x80

        /** Fault bits tested by [faultA]. */
        const val FAULT_A_BITS = 0x0F17

        /** Fault bits from which arming is blocked. */
        const val ARM_BLOCKING_BITS = 0x0F37

        // Event bits.
        const val EV_LATCH_A = 0x0010
        const val EV_LATCH_B = 0x0020
        const val EV_MODE_FAULT = 0x0040
        const val EV_POWER_REQUEST = 0x0080
        const val EV_MOTOR_CAL = 0x0200
        const val EV_MOTOR_HALL = 0x0100
        const val EV_MOTOR_PERIOD = 0x0400
        const val EV_MOTOR_ARM = 0x0800
        const val EV_CONFIG = 0x1000
        const val EV_COMMS_LOSS = 0x0001
        const val EV_STOP_ALL = 0x0002
        const val EV_MACHINE = 0x2000
        const val EV_IMU_LOSS = 0x0004

        fun decode(b: ByteArray): CyclicState? {
            val single = b.size == ENCODED_LEN
            val twoMotor = b.size == TWO_MOTOR_LEN
            // Only the two exact lengths are accepted; any other size, longer ones included,
            // yields null.
            if (!single && !twoMotor) return null
            // Signed fields use rdI16, so pitch bytes FE FF decode as -2, while battery FE FF
            // reads 65534.
            return CyclicState(
                pitch = rdI16(b, 0),
                roll = rdI16(b, 2),
                wheelSpeed = rdI16(b, 4),
                battery = rdU16(b, 6),
                mode = rdU8(b, 8),
                fault = rdU16(b, 9),
                flags = rdU8(b, 11),
                peerDemand = rdI16(b, 12),
                wheelPos = rdI16(b, 14),
                obs = CyclicObs.decode(b, OBS_OFF),
                wheelRate = rdI32(b, WHEEL_RATE_OFF),
                machine = rdU16(b, MACHINE_OFF),
                motor1 = if (twoMotor) CyclicMotor.decode(b, MOTOR1_OFF) else null
            )
        }
    }
}
