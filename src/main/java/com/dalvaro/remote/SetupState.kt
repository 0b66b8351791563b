package com.dalvaro.remote

import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.model.FloorOutside
import com.dalvaro.remote.model.NodeInfo
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.SpeedFacts
import com.dalvaro.remote.model.Wheel
import com.dalvaro.remote.model.WheelGeometry
import com.dalvaro.remote.model.asLong
import com.dalvaro.remote.model.floorOutsidePack

/**
 * The setup read from each board on the bus, and which board is on screen.
 */
data class SetupState(
    val addresses: List<Int> = emptyList(),
    val attached: Int? = null,
    /** The board picked to view; [board] prefers it while it is on the bus. */
    val target: Int? = null,

    /**
     * The motor controller chosen; [selectedMotor] prefers it while it is a motor controller.
     */
    val motor: Int? = null,

    /** Per board, because two boards have two facts. */
    val boards: Map<Int, BoardSetup> = emptyMap(),

    /** The last rejection from the drive, until you dismiss it. */
    val notice: SetupNotice? = null,

    /** A read completed with the drive's rows actually inside it. */
    val rideFactsRead: Boolean = false,

    val machineApart: Boolean = false,
) {
    // -- Identity ---------------------------------------------------------------------------

    val nodes: List<NodeInfo> get() = addresses.map { address ->
        val setup = setupOf(address)
        // Class stays null until identity answers; name stays null unless DEVICE_NAME holds a string.
        NodeInfo(
            address, setup.identity?.nodeClass,
            (setup.values[SetupFields.DEVICE_NAME.key] as? Value.Str)?.v,
        )
    }

    /**
     * Null when the address is not on the bus.
     */
    fun nodeAt(address: Int) = nodes.firstOrNull { it.address == address }

    /** Addresses of the nodes that are motor controllers. */
    val motorControllers: List<Int> get() = nodes.filter { it.isMotorController }.map { it.address }

    /**
     * [motor] if it is a motor controller, else [attached] if it is one, else the first one.
     */
    val selectedMotor: Int? get() {
        val controllers = motorControllers
        // A chosen motor that leaves the bus or is not a controller is skipped, not cleared, so it
        // wins again once back. Null when no node is a motor controller.
        return motor?.takeIf { it in controllers }
            ?: attached?.takeIf { it in controllers }
            ?: controllers.firstOrNull()
    }

    /**
     * The board on screen: [target] while it is on the bus, else [selectedMotor], else the
     * first address.
     */
    val board: Int? get() {
        // A target off the bus is passed over but kept, so it returns when the board rejoins.
        target?.takeIf { it in addresses }?.let { return it }
        return selectedMotor ?: addresses.firstOrNull()
    }

    /**
     * Board is null only with an empty bus; then target's stored setup is used, else an empty one,
     * so callers never get null.
     */
    val current: BoardSetup get() = boards[board ?: target] ?: BoardSetup()

    /** The class whose rows are in front of you, once something has answered. */
    val currentClass: Int? get() = board?.let { nodeAt(it)?.nodeClass }

    /** The rows of the current class that the current board shows. */
    val rows: List<SetupField> get() =
        SetupFields.rowsFor(currentClass).filter { current.shows(it) }

    /** What [address] had last answered, or an empty setup. */
    fun setupOf(address: Int): BoardSetup = boards[address] ?: BoardSetup()

    /** The count per amp behind that board's side [motor]. */
    fun countsPerAmpOf(address: Int, motor: Int = 0) = setupOf(address).factsOf(motor).countsPerAmp

    // -- Ride facts -------------------------------------------------------------------------

    /**
     * Cell count and chemistry stored on [address], or null while they have not been read.
     */
    fun packCellsOf(address: Int): Int? =
        setupOf(address).values[SetupFields.PACK_CELLS.key]?.asLong()?.toInt()

    /**
     * toInt keeps the low 32 bits, so a stored value beyond Int range wraps.
     */
    fun packChemistryOf(address: Int): Int? =
        setupOf(address).values[SetupFields.BATTERY_CHEMISTRY.key]?.asLong()?.toInt()

    fun rideFactOf(address: Int, field: SetupField): Int? =
        setupOf(address).values[field.key]?.asLong()?.toInt()

    /**
     * Taken from the current board's battery floor, cell count and chemistry.
     */
    val floorOutside: FloorOutside? get() {
        // Any part not yet read goes in as null.
        val v = current.values
        return floorOutsidePack(
            v[SetupFields.BATTERY_FLOOR.key]?.asLong()?.toInt(),
            v[SetupFields.PACK_CELLS.key]?.asLong()?.toInt(),
            v[SetupFields.BATTERY_CHEMISTRY.key]?.asLong()?.toInt(),
        )
    }

    /**
     * The wheel geometry from the pole pairs and diameter of [address]'s first motor.
     */
    fun wheelGeometryOf(address: Int): WheelGeometry? {
        // Only motor 0's facts are used here, even on a two-motor board.
        val f = setupOf(address).factsOf(0)
        return WheelGeometry.of(f.polePairs, f.diameterMm)
    }

    /**
     * Everything the drive needs for [wheel], each number from that wheel's own motor and
     * its stored control side.
     */
    fun speedFactsOf(wheel: Wheel, wheelRateQ12: Int): SpeedFacts {
        // wheel.motor picks both the measured facts and the control side key, so the two wheels of
        // one board never share them.
        val measured = setupOf(wheel.node).factsOf(wheel.motor)
        return SpeedFacts(
            wheel.node,
            wheelRateQ12,
            measured.polePairs,
            measured.diameterMm,
            storedByte(wheel.node, Fields.CONTROL_SIDE.key(wheel.motor)),
            wheel.motor,
        )
    }

    // -- The rest reads through to whichever board is on screen ----------------------------

    val values get() = current.values
    val unread get() = current.unread
    val garbled get() = current.garbled
    val reading get() = current.reading
    val writes get() = current.writes
    val rotationCheck get() = current.rotationCheck
    /**
     * Unlike the others, this spans every board, so busy stays true while any board writes,
     * whichever is on screen.
     */
    val writing get() = boards.values.any { it.writing }
    val busy get() = reading || writing

    // -- Stored frame and orientation of the board on screen -------------------------------

    val storedFrameUnsafe get() = current.storedFrameUnsafe
    val storedSigns get() = current.storedSigns
    val storedRoles get() = current.storedRoles
    val storedPose get() = current.storedPose
    val intendedPose get() = current.intendedPose
    val orientationSettled get() = current.orientationSettled
    val frameWriting get() = current.frameWriting

    /** The rider waiver held for [address]. */
    fun riderWaiverOf(address: Int) = setupOf(address).riderWaiver

    /**
     * The strongest waiver among the [armed] boards: WAIVED, then POSSIBLY, else NONE.
     */
    fun riderWaiver(armed: Collection<Int>): RiderWaiver {
        // Order gives WAIVED precedence over POSSIBLY; no armed boards yields NONE.
        val held = armed.map { riderWaiverOf(it) }
        return when {
            RiderWaiver.WAIVED in held -> RiderWaiver.WAIVED
            RiderWaiver.POSSIBLY in held -> RiderWaiver.POSSIBLY
            else -> RiderWaiver.NONE
        }
    }
}
