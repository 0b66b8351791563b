package com.dalvaro.remote.model

import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.linkctl.DriveCmd
import com.ixlalin.protocol.linkctl.DriveKind
import com.ixlalin.protocol.linkctl.Inputs
import com.ixlalin.protocol.linkctl.OP_DRIVE_CMD
import com.ixlalin.protocol.linkctl.OP_INPUTS

/**
 * The rider's commanded input as sent to the boards: armed state, demand, simulated rider
 * presence, steering and horn.
 */
data class RiderCommand private constructor(
    val armed: Boolean,
    /** Signed demand; set only while [armed]. */
    val demand: Int,
    val rider: Boolean,
    /** Signed steering value; set only while [armed]. */
    val steer: Int = 0,
    /** Whether the horn is held. */
    val horn: Boolean = false,
) {
    /** Input flags (bit 0 armed, bit 1 horn) and rider presence. */
    val inputs: Inputs
        get() = Inputs(
            (if (armed) Inputs.BUTTON_POWER else 0) or (if (horn) Inputs.BUTTON_HORN else 0),
            if (rider) Inputs.RIDER_PRESENT else 0,
        )

    /** The drive command for [motor]: throttle while armed, neutral otherwise. */
    fun drive(motor: Int): DriveCmd = DriveCmd(
        if (armed) DriveKind.Throttle else DriveKind.Neutral,
        demand,
        steer,
        motor,
    )

    /** A new demand; applied only while armed, keeping the horn. */
    fun withDemand(demand: Int): RiderCommand =
        (if (armed) armed(demand, rider) else DISARMED).withHorn(horn)

    /** The horn state; set whether armed or not. */
    fun withHorn(horn: Boolean): RiderCommand = copy(horn = horn)

    /** A steering value; applied only while armed, clamped to ±32767. */
    fun withTurn(steer: Int): RiderCommand =
        if (armed) copy(steer = steer.coerceIn(-DriveCmd.FULL_SCALE, DriveCmd.FULL_SCALE))
        else DISARMED.withHorn(horn)

    /** Both PDUs for one send: the inputs PDU first, then the drive PDU. */
    fun pdus(src: Int, dst: Int, motor: Int): List<ByteArray> =
        listOf(inputsPdu(src, dst), drivePdu(src, dst, motor))

    /**
     * Type 18 carries inputs.
     */
    fun inputsPdu(src: Int, dst: Int): ByteArray =
        Pdu(OP_INPUTS, src, dst, inputs.encode()).encode()

    /**
     * Type 17 carries drive.
     */
    fun drivePdu(src: Int, dst: Int, motor: Int): ByteArray =
        Pdu(OP_DRIVE_CMD, src, dst, drive(motor).encode()).encode()

    companion object {
        val DISARMED = RiderCommand(armed = false, demand = 0, rider = false)

        // Steer starts at 0, so withDemand while armed drops any steering set by withTurn. The
        // demand range is symmetric, so -32768 never occurs.
        fun armed(demand: Int, simulatingRider: Boolean = false): RiderCommand =
            RiderCommand(
                armed = true,
                demand = demand.coerceIn(-DriveCmd.FULL_SCALE, DriveCmd.FULL_SCALE),
                rider = simulatingRider,
            )
    }
}
