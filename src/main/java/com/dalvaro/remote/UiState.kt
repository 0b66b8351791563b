package com.dalvaro.remote

import com.ixlalin.protocol.board.BoardStatus
import com.ixlalin.protocol.linkctl.DriveCmd
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.ScanCandidate
import com.dalvaro.remote.ble.SelectedBoard
import com.dalvaro.remote.model.BatteryReading
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.CurrentReading
import com.dalvaro.remote.model.DriveInForce
import com.dalvaro.remote.model.DriveMode
import com.dalvaro.remote.model.DriveTargets
import com.dalvaro.remote.model.FaultDisarm
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.LampFacts
import com.dalvaro.remote.model.MachineTravel
import com.dalvaro.remote.model.Missing
import com.dalvaro.remote.model.NodeInfo
import com.dalvaro.remote.model.OdometerReading
import com.dalvaro.remote.model.RideSlots
import com.dalvaro.remote.model.SpeedFacts
import com.dalvaro.remote.model.SpeedReading
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.model.TripBaseline
import com.dalvaro.remote.model.Wheel
import com.dalvaro.remote.model.WheelGeometry
import com.dalvaro.remote.model.batteryLow
import com.dalvaro.remote.model.batteryReading
import com.dalvaro.remote.model.currentReading
import com.dalvaro.remote.model.machineOdometer
import com.dalvaro.remote.model.machineSpeed
import com.dalvaro.remote.model.missingSettings
import com.dalvaro.remote.model.odometerReading
import com.dalvaro.remote.model.rideSlots
import com.dalvaro.remote.model.ringReading
import com.dalvaro.remote.model.shownLamps

/**
 * Each derived value below is a getter, so it is recomputed on every read and always matches the
 * fields after copy(). Being getters, the derived values are not stored, so they play no part in
 * equals or hashCode. Boards with no entry in a map are simply absent; lookups then give null and
 * the model functions receive that null.
 */
data class UiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val armed: Boolean = false,
    val throttleSpeed: Int = 0,
    val steer: Int = 0,
    val engaged: Boolean = false,
    /** Display name of the connected device. Shown as the fallback when the
     *  selected board has no name; see [linkName]. */
    val deviceName: String = "Ixlalin",
    /** A disconnect is in progress. */
    val disconnecting: Boolean = false,
    val selfDisarmed: Boolean = false,
    val simulateRider: Boolean = false,
    /** See [RiderWaiver]. */
    val riderWaiver: RiderWaiver = RiderWaiver.NONE,
    /** What kind of machine is riding; its arm statement feeds [machineArm]. */
    val machine: Machine = Machine.UNKNOWN,
    /**
     * The nodes discovered on the bus, not only the boards that drive.
     * `isMotorController` tells them apart.
     */
    val nodes: List<NodeInfo> = emptyList(),
    /**
     * The node the app attached through. Distinct from [selected].
     * Null when nothing is attached.
     */
    val attachedNode: Int? = null,
    /** The address of the selected board. */
    val selected: Int? = null,
    /** The drive the machine is told to be. NONE by default. */
    val drive: DriveInForce = DriveInForce.NONE,
    val turnAxis: Boolean = false,
    /** Who drives. */
    val driving: DriveTargets = DriveTargets.NONE,
    /** Telemetry keyed by bus address. */
    val telemetryByBoard: Map<Int, TelemetryUi> = emptyMap(),
    /** Frame-integrity counters keyed by bus address. Empty until a board speaks. */
    val frameStats: Map<Int, FrameStats> = emptyMap(),
    /** The board he selected, if he has. */
    val selectedBoard: SelectedBoard? = null,
    /** A discovery scan is in progress. */
    val findingBoards: Boolean = false,
    /** Devices the last scan heard. */
    val boardsSeen: List<ScanCandidate> = emptyList(),
    /** Current scale per wheel, see [currentOf]. */
    val countsPerAmp: Map<Wheel, Int> = emptyMap(),
    /** Motor count per bus address; a node without an entry has one motor. */
    val motorCounts: Map<Int, Int> = emptyMap(),
    /** Pack parameters keyed by bus address; absent until known. */
    val packCells: Map<Int, Int> = emptyMap(),
    val packChemistry: Map<Int, Int> = emptyMap(),
    /** Wheel geometry per bus address, input to the odometer. */
    val wheelGeometry: Map<Int, WheelGeometry> = emptyMap(),
    /** The facts the machine speed is computed from. */
    val speedFacts: List<SpeedFacts> = emptyList(),
    /** Side per wheel, used to build [slots]. */
    val sides: Map<Wheel, Int> = emptyMap(),
    /** The battery floor per bus address, used by [batteryIsLow]. */
    val batteryFloor: Map<Int, Int> = emptyMap(),
    /** IMU model per bus address. */
    val imuModel: Map<Int, Int> = emptyMap(),
    /** Each node's status entries, keyed by bus address. */
    val boardStatus: Map<Int, List<BoardStatus.Entry>> = emptyMap(),
    /** Per setting key, the values that differ by bus address. */
    val machineDifferences: Map<Key, Map<Int, Value>> = emptyMap(),
    /** Current limit per wheel. */
    val currentLimit: Map<Wheel, Int> = emptyMap(),
    /** This machine's fault program; null while unknown. */
    val faultDisarm: FaultDisarm? = null,
    /** Fault bits held per bus address, ORed into [lampWords]. */
    val latchHeld: Map<Int, Int> = emptyMap(),
    /** Lamp test: while set, [gridShows] is true whatever the fault words say. */
    val lampTest: Boolean = false,
    /** The trip baseline; NONE when never set. */
    val trip: TripBaseline = TripBaseline.NONE,
    val boardsOff: Boolean = false,
    /** Wheels not turning under power. Empty = nominal. */
    val notTurning: Set<Wheel> = emptySet(),
) {
    // throttlePercent uses Int division, which truncates toward zero. For example, 16384 * 100 /
    // 32767 is 50, and -16384 gives -50. Only |throttleSpeed| ≥ 32767 reaches ±100. The product
    // stays far inside Int range for any 16-bit throttle.
    private companion object {
        /** Whole-percent scale for [throttlePercent]. */
        const val PERCENT = 100

        /** Drive modes in which [turnAxisApplies] can be true. */
        val TURN_AXIS_MODES = setOf(DriveMode.BOUND, DriveMode.DIFFERENTIAL)
    }

    // Only CONNECTED counts, so every other state reads as not connected and [canArm] is false.
    val isConnected: Boolean get() = connectionState == ConnectionState.CONNECTED

    /** The motor controllers on the bus. */
    val motorControllers: List<NodeInfo> get() = nodes.filter { it.isMotorController }

    /** The node at [address], if discovery heard it. */
    fun nodeAt(address: Int): NodeInfo? = nodes.firstOrNull { it.address == address }

    // This comes from [driving], which can differ from [drive]. It is null when driving has no
    // mode.
    val driveMode: DriveMode? get() = driving.mode

    /** Telemetry for the selected board. */
    val telemetry: TelemetryUi? get() = selected?.let { telemetryByBoard[it] }

    /** None while detached, else the machine's arm statement. */
    val machineArm: MachineArm
        get() = if (attachedNode == null) MachineArm.None else machine.armStatement

    /** Telemetry for a given board; null when it has not reported. */
    fun telemetryOf(address: Int): TelemetryUi? = telemetryByBoard[address]

    /** Which board leads. */
    val leader: Int? get() = driving.leader

    /** Phase current for motor 0 of the board at [address]. */
    fun currentOf(address: Int): CurrentReading = currentOf(Wheel(address, 0))

    /** Phase current for one wheel. */
    fun currentOf(wheel: Wheel): CurrentReading = currentReading(
        telemetry = telemetryOf(wheel.node),
        countsPerAmp = countsPerAmp[wheel],
        motor = wheel.motor,
    )

    /** Pack charge for one board. */
    fun batteryOf(address: Int): BatteryReading = batteryReading(telemetryOf(address), packCells[address], packChemistry[address])

    /** Wheel travel for one board, from telemetry plus its geometry. */
    fun odometerOf(address: Int): OdometerReading = odometerReading(telemetryOf(address), wheelGeometry[address])

    /** Measured machine speed. */
    val speed: SpeedReading get() = machineSpeed(speedFacts)

    /** The wheels in bus order, expanded from each node's motor count —
     *  two motors on one node are two wheels. */
    val wheels: List<Wheel> get() = motorControllers.flatMap { node ->
        (0 until (motorCounts[node.address] ?: 1)).map { motor -> Wheel(node.address, motor) }
    }

    // [wheels] gives the bus order, and [sides] gives each wheel's side. A wheel without a side
    // entry passes null to rideSlots.
    val slots: RideSlots get() = rideSlots(wheels) { sides[it] }

    /** Any reporting board says the machine disagrees. */
    val machineDisagrees: Boolean get() = reporting.any { telemetryByBoard[it]?.machineDisagrees == true }

    /** Addresses of the motor controllers that have telemetry. */
    val reporting: List<Int> get() = motorControllers.map { it.address }.filter { telemetryByBoard.containsKey(it) }

    /** The fault bits of a board that block arming (mask 0x2f37). */
    fun blockingOf(address: Int): Int = (telemetryByBoard[address]?.cyclic?.fault ?: 0) and FaultLamp.REFUSING_BITS

    /** Any driven board has a blocking fault. */
    val armBlocked: Boolean get() = driving.boards.any { blockingOf(it) != 0 }

    /** Two or more motor controllers in a turn-axis drive mode. */
    val turnAxisApplies: Boolean get() = motorControllers.size >= 2 && drive.derived in TURN_AXIS_MODES

    /** Per reporting board: its fault word masked to the lamp bits (0x3f37),
     *  plus any bits held in [latchHeld]. */
    val lampWords: Map<Int, Int> get() = reporting.associateWith { address ->
        (telemetryByBoard[address]?.cyclic?.fault ?: 0) and FaultLamp.LAMP_BITS or (latchHeld[address] ?: 0)
    }

    /** A lamp's title. By default the boards are those whose lamp word
     *  carries the lamp's bit. */
    fun lampTitle(lamp: FaultLamp, boards: Collection<Int> = lampWords.filter { entry -> (entry.value and lamp.bit) != 0 }.keys): Int = lamp.titleFor(boards.map { board -> telemetryByBoard[board]?.peerSilent == true })

    /** The fault lamps to show. */
    val lamps: List<FaultLamp> get() = shownLamps(motorControllers.map { node -> LampFacts(node.address, imuModel[node.address]) }, lampWords)

    /** True during the lamp test, or when any lamp word has a blocking bit. */
    val gridShows: Boolean get() = if (!lampTest) lampWords.values.any { (it and FaultLamp.REFUSING_BITS) != 0 } else true

    /** The board and battery reading the ring shows, from the reporting boards. */
    val ring: Pair<Int?, BatteryReading> get() = ringReading(reporting, ::batteryOf)

    /** The ring's battery reading judged against that board's floor. */
    val batteryIsLow: Boolean
        get() {
            // With no reporting board, the address is null and batteryLow receives a null floor. A
            // board with no [batteryFloor] entry also gives a null floor.
            val (address, reading) = ring
            return batteryLow(reading, address?.let { batteryFloor[it] })
        }

    /** Machine travel over all motor controllers. */
    val machineTravel: MachineTravel? get() = machineOdometer(motorControllers.map { node -> odometerOf(node.address) })

    // All conditions must hold. The empty-target check reads [drive]'s targets, while the fault
    // check reads [driving]'s boards. When detached, [machineArm] is None, and whether that
    // refuses is decided by MachineArm.
    val canArm: Boolean
        get() = isConnected && !engaged && !disconnecting && !machineArm.refuses && drive.targets.boards.isNotEmpty() &&
            !armBlocked && !boardsOff

    /** The selected board's name, or, without one, [deviceName]. */
    val linkName: String get() = selectedBoard?.name ?: deviceName

    /** The settings still missing. */
    val missing: List<Missing>
        get() {
            // [ring] is a getter, so ringBoard and battery come from two separate ringReading calls over
            // the same state. Only wheels whose node has telemetry get a current reading, so a
            // silent board contributes no current entry.
            val ringBoard = ring.first
            val battery = ring.second
            val reportingWheels = slots.all.map { it.wheel }.filter { telemetryByBoard.containsKey(it.node) }
            return missingSettings(speed, speedFacts, ringBoard, battery, reportingWheels.map { it to currentOf(it) }, countsPerAmp)
        }

    /** Throttle as a whole-number percentage of full scale (32767). */
    val throttlePercent: Int get() = throttleSpeed * PERCENT / DriveCmd.FULL_SCALE
}
