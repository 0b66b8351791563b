package com.dalvaro.remote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlalin.protocol.linkctl.DriveCmd
import com.ixlalin.protocol.linkctl.Inputs
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.ble.BoardScanner
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.LinkConfig
import com.dalvaro.remote.ble.LinkSettings
import com.dalvaro.remote.ble.NodeTick
import com.dalvaro.remote.ble.ScanCandidate
import com.dalvaro.remote.ble.ScanList
import com.dalvaro.remote.ble.SelectedBoard
import com.dalvaro.remote.ble.TickFrames
import com.dalvaro.remote.model.BoardMode
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.DriveFrame
import com.dalvaro.remote.model.DriveInForce
import com.dalvaro.remote.model.DriveTargets
import com.dalvaro.remote.model.FaultDisarm
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.MachineTravel
import com.dalvaro.remote.model.NodeInfo
import com.dalvaro.remote.model.RiderCommand
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.model.TripBaseline
import com.dalvaro.remote.model.Wheel
import com.dalvaro.remote.model.machineOdometer
import com.dalvaro.remote.model.odometerReading
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The app's one model: the link and its settings, the board picker, the ride (arming, the
 * throttle and the send loop) and the Setup, Tune and Layout models, joined into [uiState].
 *
 * An androidx [ViewModel], so the activity's view-model store keeps one instance through
 * recomposition and configuration changes and clears it when the activity finishes; clearing
 * cancels [viewModelScope], which every job here and in the models it holds runs in.
 */
class MainViewModel(
    private val transport: IxlalinTransport,
    private val settings: LinkSettings,
    private val scanner: BoardScanner,
) : ViewModel() {

    /** Everything learned about the boards, as [uiStateWithBoards] folds it in. */
    data class Boards(
        val attached: Int?,
        val nodes: List<NodeInfo>,
        val selected: Int?,
        val machine: Machine,
        val drive: DriveInForce,
        val turnAxis: Boolean,
        val setup: SetupState,
        val telemetry: Map<Int, TelemetryUi>,
    )

    /** The board picker: the pinned board, whether a scan runs, and what it has seen. */
    data class Picker(
        val selected: SelectedBoard?,
        val finding: Boolean,
        val seen: List<ScanCandidate>,
    )

    /** What the rider does on this phone; nothing here comes from the boards. */
    data class LocalState(
        val armed: Boolean = false,
        val throttleSpeed: Int = 0,
        val steer: Int = 0,
        /** A finger is on the pad. */
        val engaged: Boolean = false,
        /** The link dropped while armed. */
        val selfDisarmed: Boolean = false,
        val simulateRider: Boolean = false,
        /** The drive taken when arming; null while disarmed. */
        val armedTargets: DriveTargets? = null,
        /** The lamp that disarmed the machine, until the next arm. */
        val faultDisarm: FaultDisarm? = null,
        /** Latch bits seen per board, kept lit until the next arm. */
        val latchHeld: Map<Int, Int> = emptyMap(),
        val horn: Boolean = false,
    )

    private val local = MutableStateFlow(LocalState())

    /** Devices the running or last scan heard. */
    val boardsSeen = MutableStateFlow<List<ScanCandidate>>(emptyList())

    private val findingBoards = MutableStateFlow(false)

    private var finding: Job? = null

    private val disconnecting = MutableStateFlow(false)

    val setupModel = SetupModel(transport, viewModelScope) { local.value.armed }

    val tuneModel = TuneModel(
        transport,
        viewModelScope,
        TuneSelectionFlow(setupModel.state),
        tune(setupModel),
    ) { local.value.armed }

    /** The Layout screen follows the board the Setup screen has on screen. */
    val layoutModel = LayoutModel(
        transport,
        viewModelScope,
        setupModel.state.map { it.board }.distinctUntilChanged(),
    ) { local.value.armed }

    @OptIn(ExperimentalCoroutinesApi::class)
    private val boardsOff = combine(transport.connectionState, setupModel.state, transport.telemetry, ::buildingNodes)
        .distinctUntilChanged()
        .transformLatest { powerReset(it) }

    /** The boards run their lamp test while any reporting board is initialising. */
    private val lampTest = transport.telemetry.map { tele -> tele.values.any { it.mode == BoardMode.INIT } }

    private val trip = combine(setupModel.state, transport.telemetry, settings.selectedBoard, ::odometry)
        .runningFold(TripBaseline.NONE) { baseline, (pick, travel) -> baseline.next(pick, travel) }

    private val notTurning = combine(setupModel.state, transport.telemetry, local.map { it.armed }, ::plant)
        .map { (setup, tele) -> notTurning(setup, tele) }

    val uiState: StateFlow<UiState> =
        combine(transport.connectionState, local, settings.deviceName, disconnecting, ::uiStateFromConnection)
            .combine(combine(setupModel.state, transport.telemetry, settings.turnAxis, ::boards)) { s, b -> s.uiStateWithBoards(b) }
            .combine(combine(settings.selectedBoard, findingBoards, boardsSeen, ::picker)) { s, p -> s.uiStateWithPicker(p) }
            .combine(transport.frameStats) { s, f -> s.uiStateWithFrames(f) }
            .combine(trip) { s, t -> s.uiStateWithBaseline(t) }
            .combine(boardsOff) { s, f -> s.uiStateWithBoardsOff(f) }
            .combine(lampTest) { s, f -> s.uiStateWithLampTest(f) }
            .combine(notTurning) { s, w -> s.uiStateWithNotTurning(w) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    /** When inputs last changed and went out; touched only by [ticks]. */
    private var lastInputs: Inputs? = null
    private var inputsRepeats = 0
    private var inputsIdle = 0

    init {
        transport.connectionState.onEach { state ->
            if (state != ConnectionState.CONNECTED) {
                // A link lost while armed disarms on its own.
                local.update { if (it.armed) disarmed(it).copy(selfDisarmed = true) else it }
            }
            if (state in IDLE) disconnecting.value = false
        }.launchIn(viewModelScope)
        transport.telemetry.onEach(::onTelemetry).launchIn(viewModelScope)
        transport.setTickSource(::ticks)
    }

    override fun onCleared() {
        transport.setTickSource(null)
    }

    // -- Connect screen ---------------------------------------------------------------------

    fun connect() {
        stopFindingBoards()
        transport.connect()
    }

    fun disconnect() {
        local.update { disarmed(it) }
        disconnecting.value = true
        transport.disconnect()
        // Already down, the link announces no change that would clear the flag.
        if (transport.connectionState.value in IDLE) disconnecting.value = false
    }

    /** Scans until stopped, merging each sighting into [boardsSeen]. */
    fun findBoards() {
        if (finding?.isActive == true) return
        boardsSeen.value = emptyList()
        findingBoards.value = true
        finding = viewModelScope.launch {
            try {
                scanner.scan().collect(findBoardsCollector(this@MainViewModel))
            } finally {
                findingBoards.value = false
            }
        }
    }

    fun stopFindingBoards() {
        finding?.cancel()
    }

    fun selectBoard(c: ScanCandidate) = settings.selectBoard(c.address, c.displayName)

    /** A blank name is refused by [LinkSettings.setDeviceName] and never stored. */
    fun setDeviceName(name: String) = settings.setDeviceName(name)

    // -- Ride ---------------------------------------------------------------------------------

    /** Disarms when armed; arms only when [UiState.canArm], taking the drive in force. */
    fun toggleArm() {
        val ui = uiState.value
        local.update { l ->
            when {
                l.armed -> disarmed(l)
                ui.canArm -> l.copy(
                    armed = true,
                    armedTargets = ui.drive.targets,
                    throttleSpeed = 0,
                    steer = 0,
                    selfDisarmed = false,
                    faultDisarm = null,
                    latchHeld = emptyMap(),
                )
                else -> l
            }
        }
    }

    /** The throttle pad's finger at [y] on a pad [height] px tall: top is full forward. */
    fun throttleMove(y: Float, height: Float) = move(axis(y, height), 0)

    /** The joystick's finger at ([x], [y]) on a [width] × [height] px pad; right of centre steers right. */
    fun joystickMove(y: Float, x: Float, height: Float, width: Float) = move(axis(y, height), -axis(x, width))

    fun throttleRelease() = local.update { it.copy(engaged = false, throttleSpeed = 0, steer = 0) }

    fun horn(on: Boolean) = local.update { it.copy(horn = on) }

    fun setTurnAxis(on: Boolean) = settings.setTurnAxis(on)

    fun simulateRider(on: Boolean) = local.update { it.copy(simulateRider = on) }

    /** Puts [address] on the Setup screen; the caller scrolls it to the row. */
    fun openSetup(address: Int) = setupModel.selectTarget(address)

    private fun move(speed: Int, steer: Int) = local.update {
        if (it.armed) it.copy(engaged = true, throttleSpeed = speed, steer = steer) else it
    }

    private fun disarmed(l: LocalState) =
        l.copy(armed = false, armedTargets = null, throttleSpeed = 0, steer = 0, engaged = false)

    /** Holds latch bits, and disarms on a blocking fault of a board being driven. */
    private fun onTelemetry(tele: Map<Int, TelemetryUi>) = local.update { l ->
        val latched = l.latchHeld.toMutableMap()
        for ((address, ui) in tele) {
            val bits = (ui.cyclic?.fault ?: 0) and FaultLamp.LATCH_BITS
            if (bits != 0) latched[address] = (latched[address] ?: 0) or bits
        }
        val held = l.copy(latchHeld = latched)
        val driven = held.armedTargets?.boards.orEmpty()
        val fault = if (held.armed) {
            driven.firstNotNullOfOrNull { address ->
                FaultLamp.lit(tele[address]?.cyclic?.fault ?: 0).firstOrNull { it.blocksArm }?.let { FaultDisarm(it, address) }
            }
        } else null
        if (fault == null) held else disarmed(held).copy(faultDisarm = fault)
    }

    // -- Send loop ----------------------------------------------------------------------------

    /**
     * One tick for every board on the bus: the inputs frame when due, and while armed the drive
     * frames of the drive taken at arming.
     */
    @Synchronized
    internal fun ticks(): List<NodeTick> {
        val l = local.value
        val targets = l.armedTargets
        val command = (if (l.armed) RiderCommand.armed(l.throttleSpeed, l.simulateRider) else RiderCommand.DISARMED)
            .withHorn(l.horn)
        val frame = if (l.armed && targets != null) DriveFrame.of(targets, command, l.steer) else DriveFrame.DISARMED
        val inputs = inputsDue(command.inputs)
        return transport.nodes.value.map { node ->
            val drives = frame.wheelsOf(node).associate { (wheel, c) -> wheel.motor to c }
            val frames = when {
                !inputs -> TickFrames.DRIVE_ONLY
                drives.isEmpty() -> TickFrames.INPUTS_ONLY
                else -> TickFrames.BOTH
            }
            NodeTick(node, command, frames, drives)
        }
    }

    /** The inputs go out [LinkConfig.INPUTS_CHANGE_REPEATS] ticks running after a change, else
     *  every [LinkConfig.INPUTS_KEEPALIVE_TICKS]. */
    private fun inputsDue(inputs: Inputs): Boolean {
        if (inputs != lastInputs) {
            lastInputs = inputs
            inputsRepeats = LinkConfig.INPUTS_CHANGE_REPEATS
        }
        val due = inputsRepeats > 0 || ++inputsIdle >= LinkConfig.INPUTS_KEEPALIVE_TICKS
        if (due) {
            inputsIdle = 0
            if (inputsRepeats > 0) inputsRepeats--
        }
        return due
    }

    private companion object {
        /** The states in which no link is held or being made. */
        val IDLE = setOf(ConnectionState.DISCONNECTED, ConnectionState.ERROR, ConnectionState.ATTACH_FAILED)

        /** The pad's centre, as a fraction of its span. */
        const val HALF_SPAN = 0.5f

        /** [position] along a pad [span] px long as a signed demand: +full at 0, -full at the far end. */
        fun axis(position: Float, span: Float): Int =
            if (span <= 0f) 0 else ((HALF_SPAN - position / span) / HALF_SPAN * DriveCmd.FULL_SCALE).roundToInt().coerceIn(-DriveCmd.FULL_SCALE, DriveCmd.FULL_SCALE)
    }
}

/**
 * Hydrate a [UiState] from the live connection-side flows and the
 * view model's local state.
 */
private fun uiStateFromConnection(
    state: ConnectionState,
    local: MainViewModel.LocalState,
    deviceName: String,
    disconnecting: Boolean,
): UiState = UiState(
    connectionState = state,
    armed = local.armed,
    throttleSpeed = local.throttleSpeed,
    steer = local.steer,
    engaged = local.engaged,
    deviceName = deviceName,
    disconnecting = disconnecting,
    selfDisarmed = local.selfDisarmed,
    simulateRider = local.simulateRider,
    // No recorded targets yet shows as no targets at all.
    driving = local.armedTargets ?: DriveTargets.NONE,
    faultDisarm = local.faultDisarm,
    latchHeld = local.latchHeld,
)

/** The Boards screen's state from the setup, its telemetry and the turn-axis setting. */
private fun boards(
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
    turnAxis: Boolean,
): MainViewModel.Boards = MainViewModel.Boards(
    setup.attached, setup.nodes, setup.selectedMotor, setup.machine,
    setup.driveInForce(turnAxis), turnAxis, setup, telemetry,
)

/**
 * Everything learned about the boards: the roster, the selection, the
 * drive plan and telemetry, plus the per-board and per-wheel maps the
 * screens derive from the setup.
 */
private fun UiState.uiStateWithBoards(boards: MainViewModel.Boards): UiState {
    // While armed, keep the drive being ridden; otherwise show the
    // targets of the planned drive.
    val shownDrive = if (armed) driving else boards.drive.targets
    // Only motor controllers count here, in roster order, so every map and wheel list below
    // follows the order of boards.nodes.
    val controllers = boards.nodes.filter { it.isMotorController }.map { it.address }
    // Only controllers whose setup reports a motor count appear here. For example, controllers 1
    // and 2 with only 1 reporting two motors give {1=2}, and the wheels become (1,0), (1,1),
    // (2,0).
    val motorsByAddress = controllers
        .mapNotNull { address -> boards.setup.setupOf(address).motors?.let { address to it } }
        .toMap()
    // A controller with no known motor count is taken to drive one wheel.
    val wheels = controllers
        .flatMap { address -> (0 until (motorsByAddress[address] ?: 1)).map { Wheel(address, it) } }
    // Fields not set here, such as armed and driving, are kept from the receiver, so shownDrive
    // reads the state built from the connection.
    return copy(
        machine = boards.machine,
        nodes = boards.nodes,
        attachedNode = boards.attached,
        selected = boards.selected,
        drive = boards.drive,
        turnAxis = boards.turnAxis,
        driving = shownDrive,
        telemetryByBoard = boards.telemetry,
        // Wheels without a known value are omitted.
        countsPerAmp = wheels
            .mapNotNull { wheel ->
                boards.setup.countsPerAmpOf(wheel.node, wheel.motor)?.let { wheel to it }
            }
            .toMap(),
        motorCounts = motorsByAddress,
        packCells = controllers
            .mapNotNull { address -> boards.setup.packCellsOf(address)?.let { address to it } }
            .toMap(),
        packChemistry = controllers
            .mapNotNull { address -> boards.setup.packChemistryOf(address)?.let { address to it } }
            .toMap(),
        wheelGeometry = controllers
            .mapNotNull { address -> boards.setup.wheelGeometryOf(address)?.let { address to it } }
            .toMap(),
        speedFacts = wheels.mapNotNull { wheel ->
            boards.telemetry[wheel.node]?.wheelRateOf(wheel.motor)?.let {
                // Wheels whose board has no telemetry or no rate for that motor are left out.
                boards.setup.speedFactsOf(wheel, it)
            }
        },
        sides = wheelFacts(boards.setup, wheels, SetupFields.CONTROL_SIDE),
        batteryFloor = rideFacts(boards.setup, controllers, SetupFields.BATTERY_FLOOR),
        imuModel = rideFacts(boards.setup, controllers, SetupFields.IMU_MODEL),
        boardStatus = controllers
            .mapNotNull { address -> boards.setup.setupOf(address).status?.let { address to it } }
            .toMap(),
        machineDifferences = boards.setup.machineDifferences,
        currentLimit = wheelFacts(boards.setup, wheels, SetupFields.MOTOR_CURRENT_LIMIT),
        riderWaiver = boards.setup.riderWaiver(shownDrive.boards),
    )
}

/** Per wheel, [field] as read from its board at the wheel's motor; unread wheels are left out. */
private fun wheelFacts(setup: SetupState, wheels: List<Wheel>, field: SetupField): Map<Wheel, Int> =
    wheels.mapNotNull { wheel ->
        setup.storedByte(wheel.node, Key(field.key.fieldId, wheel.motor))?.let { wheel to it }
    }.toMap()

/** Per board, [field] as read from it; unread boards are left out. */
private fun rideFacts(setup: SetupState, addresses: List<Int>, field: SetupField): Map<Int, Int> =
    addresses.mapNotNull { address -> setup.rideFactOf(address, field)?.let { address to it } }.toMap()

/**
 * Picker state: the selected board, whether a search runs and the boards seen.
 */
private fun picker(
    selected: SelectedBoard?,
    finding: Boolean,
    seen: List<ScanCandidate>,
): MainViewModel.Picker = MainViewModel.Picker(selected, finding, seen)

/**
 * The board picker: what is selected, whether a search is running, and
 * what has been seen so far.
 */
private fun UiState.uiStateWithPicker(picker: MainViewModel.Picker): UiState = copy(
    selectedBoard = picker.selected,
    findingBoards = picker.finding,
    boardsSeen = picker.seen,
)

/** Merges each scanned candidate into the list of boards seen. */
private fun findBoardsCollector(model: MainViewModel): FlowCollector<ScanCandidate> =
    FlowCollector { candidate ->
        model.boardsSeen.update { seen -> ScanList.merge(seen, candidate) }
    }

/**
 * The per-board frame stats, folded in from their own flow.
 */
private fun UiState.uiStateWithFrames(frames: Map<Int, FrameStats>): UiState = copy(frameStats = frames)

/** The machine's travel from every motor controller, keyed by the board's address. */
private fun odometry(
    setup: SetupState,
    tele: Map<Int, TelemetryUi>,
    board: SelectedBoard?,
): Pair<String?, MachineTravel?> {
    // tele[id] is null for a controller with no telemetry. A reading is still taken, one per motor
    // controller in setup order.
    val travel = machineOdometer(setup.motorControllers.map { id ->
        odometerReading(tele[id], setup.wheelGeometryOf(id))
    })
    // Null when no board is selected.
    return board?.address to travel
}

/**
 * The trip baseline, folded in from its own flow.
 */
private fun UiState.uiStateWithBaseline(baseline: TripBaseline?): UiState =
    copy(trip = baseline ?: TripBaseline.NONE)

/**
 * Connected, attached, and every node with telemetry known, classified
 * and not a motor controller.
 */
private fun buildingNodes(
    conn: ConnectionState,
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
): Boolean =
    conn == ConnectionState.CONNECTED && setup.attached != null &&
        telemetry.keys.all { id ->
            val node = setup.nodeAt(id)
            // With no telemetry, all() is true, so only the connection and attachment decide.
            node != null && !node.isMotorController && node.nodeClass != null
        }

/** Emits false, then true a second later when the flag is set. */
private suspend fun FlowCollector<Boolean>.powerReset(heldZero: Boolean) {
    emit(false)
    // Without the flag, the collector sees only false.
    if (heldZero) {
        delay(1_000)
        emit(true)
    }
}

/**
 * A flag folded in from its own flow, kept apart from the board data.
 */
private fun UiState.uiStateWithBoardsOff(flag: Boolean): UiState = copy(boardsOff = flag)

/**
 * A second flag folded in from its own flow, kept apart from the board
 * data like [uiStateWithBoardsOff].
 */
private fun UiState.uiStateWithLampTest(flag: Boolean): UiState = copy(lampTest = flag)

/** Pairs the setup with its telemetry; the flag's value is not used. */
@Suppress("UNUSED_PARAMETER")
private fun plant(
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
    flag: Boolean,
): Pair<SetupState, Map<Int, TelemetryUi>> = setup to telemetry

/** The motor controllers' wheels driven with duty on while their rate reads zero. */
private fun notTurning(setup: SetupState, telemetry: Map<Int, TelemetryUi>): Set<Wheel> =
    setup.motorControllers.flatMap { node ->
        val ui = telemetry[node] ?: return@flatMap emptyList()
        (0 until (setup.setupOf(node).motors ?: 1)).map { Wheel(node, it) }
            .filter { (ui.dutyOnOf(it.motor) ?: 0) != 0 && ui.wheelRateOf(it.motor) == 0 }
    }.toSet()

/**
 * The sample's discovered wheel set, folded in from its own flow and
 * kept apart from the modelled board roster.
 */
private fun UiState.uiStateWithNotTurning(wheels: Set<Wheel>?): UiState = copy(notTurning = wheels ?: emptySet())

/** Selecting a motor on the Tune screen goes straight to the setup model. */
private fun tune(setupModel: SetupModel): (Int) -> Unit = setupModel::selectMotor
