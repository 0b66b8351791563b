package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.ConfigWriteResult
import com.ixlalin.protocol.config.Identified
import com.ixlalin.protocol.config.Malformed
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.StatusEntries
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.WriteMismatch
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.store.Effect
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Scope
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.Editor
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.model.asLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Records config reads per board, and stages edited fields in a write queue that is sent once
 * edits have settled for [EDIT_SETTLE_MS]. `machine` fields go to [writeToMachine] instead of the
 * queue. Nothing is queued while [isArmed] answers true.
 */
class SetupModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
    /** Whether vehicle mode is armed; rewalks are skipped and setup edits are refused while it is. */
    private val isArmed: () -> Boolean,
) : SetupActions {

    private val _state = MutableStateFlow(SetupState())
    val state: StateFlow<SetupState> = _state.asStateFlow()

    /** Serializes bus operations. Single-flight gate: only one read phase runs at a time, so
     *  overlapping readers can't interleave their update()s on a node's fields. A contender skips. */
    private val op = Mutex()

    /** Nodes whose values have been loaded (their config read has been started this session);
     *  dropped when they leave the bus or restart. */
    private val loaded = mutableSetOf<Int>()
    /** Whether the ride facts must be re-read: set on attach and on a
     *  restart. */
    private var rideFactsDue = false
    /** Whether the machine values are due, set when a controller reports
     *  that its machine values disagree. */
    private var machineDue = false

    /** Pending writes, keyed by target: writes waiting to be sent, in the order they were queued. */
    private val queue = LinkedHashMap<Target, Value>()

    /** Writes held back because they have to land after something else does: for each write, the
     *  writes that it waits for. */
    private val waitsFor = mutableMapOf<Target, List<Target>>()

    private var draining = false

    private var edits = 0

    /** Whether the screen is showing. */
    private var visible = false

    /** Rewalk started when telemetry arrives from a node that is not among
     *  the known addresses; at most one runs at a time, and it holds for
     *  [REWALK_INTERVAL_MS] after the walk. */
    private var unknownSourceWalk: Job? = null

    /** Nodes heard from in the latest telemetry; only these motor
     *  controllers are rewalked. */
    private var heard: Set<Int> = emptySet()

    /** The last tag heard from each node, for spotting a restart. */
    private val bootTag = mutableMapOf<Int, Int>()

    init {
        // combine emits only once both flows have emitted, then again on every change to either.
        transport.attachedBoard.combine(transport.nodes) { a, b -> a to b }
            .onEach { (attached, nodes) -> onNodes(attached, nodes) }
            .launchIn(scope)
        transport.telemetry.onEach(::onTelemetry).launchIn(scope)
        scope.launch {
            // next() runs only when the target changes, not on every other state update.
            _state.map { it.target }
                .distinctUntilChanged()
                .collectLatest { next() }
        }
        // While no motor controller has been found on an attached bus, it is walked again every three seconds.
        scope.launch { SetupModelStateFlow(_state).distinctUntilChanged().collectLatest { rewalkWhile(it) } }
    }

    /** Rewalks the bus from the attached board and the motor controllers
     *  heard from; skipped while armed or while another operation holds [op]. */
    internal suspend fun rewalk() {
        val state = _state.value
        val attached = state.attached ?: return
        // Skip rather than wait: if another operation holds the lock, this walk is dropped, not
        // queued.
        if (isArmed() || !op.tryLock()) return
        try {
            transport.rewalk(listOf(attached) + state.motorControllers.filter { it in heard })
        } finally {
            op.unlock()
            next()
        }
    }

    private fun onNodes(attached: Int?, nodes: List<Int>) {
        // Without an attached board the node list is treated as empty, whatever transport reports.
        val list = if (attached == null) emptyList() else nodes
        val prior = _state.value
        // Nothing happens unless the board or the address list actually changed.
        if (attached != prior.attached || list != prior.addresses) {
            if (attached == null) {
                loaded.clear()
                rideFactsDue = false
                machineDue = false
                _state.update { s ->
                    s.copy(
                        attached = null,
                        addresses = emptyList(),
                        boards = s.boards.mapValues { (_, b) ->
                            b.dropped()
                        },
                        machineApart = false,
                        motor = s.selectedMotor ?: s.motor,
                        target = s.board ?: s.target,
                    )
                }
            } else {
                // Forget what was loaded from nodes that have left.
                loaded.retainAll(list.toSet())
                rideFactsDue = true
                _state.update {
                    it.copy(
                        addresses = list,
                        attached = attached,
                        machineApart = false,
                    )
                }
                next()
            }
        }
    }

    internal fun onTelemetry(reported: Map<Int, TelemetryUi>) {
        // Replaced on every report, so a node missing from one report is no longer rewalked.
        heard = reported.keys
        val state = _state.value
        if (state.attached != null) {
            val strange = reported.keys.firstOrNull { it !in state.addresses }
            // A running job blocks any new walk. The delay keeps it active, so at most one walk
            // starts per REWALK_INTERVAL_MS after a walk ends.
            if (strange != null && unknownSourceWalk?.isActive != true) {
                unknownSourceWalk = scope.launch { rewalk(); delay(REWALK_INTERVAL_MS) }
            }
        }
        // A controller reporting that its machine values disagree marks them due.
        val wrong = state.attached != null && !state.machineApart && state.motorControllers.any { node ->
            reported[node]?.machineDisagrees == true
        }
        // Count the nodes whose boot tag shows a restart.
        val reread = state.addresses.count { observeBoot(it, reported[it]?.bootTag) }
        observeFlags(reported)
        if (wrong) machineDue = true
        if (reread > 0 || wrong) next()
    }

    private fun observeFlags(reported: Map<Int, TelemetryUi>) {
        // Only entries with hasState carry meaningful rearm and reboot flags.
        val now = reported.filterValues { it.hasState }
        for ((node, t) in now) {
            val was = _state.value.boards[node]
            // Skipping unchanged flags avoids emitting an identical state on every telemetry
            // report.
            if (was != null && was.rearm == t.rearm && was.reboot == t.reboot) continue
            update(node) { it.copy(rearm = t.rearm, reboot = t.reboot) }
        }
    }

    /** Whether this node's boot tag changed since it was last heard. */
    private fun observeBoot(node: Int, tag: Int?): Boolean {
        if (tag == null) return false
        val was = bootTag.put(node, tag)
        // The first tag heard from a node only records it; a restart needs an earlier, different
        // tag.
        if (was == null || was == tag) return false
        onRestarted(node)
        return true
    }

    private fun onRestarted(node: Int) {
        // Keep only the writes still being sent and reset the rotation check.
        update(node) { b -> b.copy(
            writes = b.writes.filterValues { it.sending },
            rotationCheck = RotationCheck(),
        ) }
        // A restarted node's values are reloaded and the ride facts re-read.
        rideFactsDue = true
        loaded -= node
    }

    /** Edit one node's record, starting from an empty one if there is none. */
    private fun update(node: Int, edit: (BoardSetup) -> BoardSetup) {
        _state.update { prior ->
            val board = prior.boards[node] ?: BoardSetup()
            // Builds a new map, so the StateFlow sees a new value instead of a mutated one.
            prior.copy(boards = prior.boards + (node to edit(board)))
        }
    }

    private fun notice(note: SetupNotice?) {
        _state.update { it.copy(notice = note) }
    }

    private fun readRideFacts() {
        // Returns early when nothing is attached or another operation holds the lock; the due flag
        // is cleared only after the lock is taken, so a skipped call leaves it set.
        if (_state.value.attached == null || !op.tryLock()) return
        rideFactsDue = false
        scope.launch {
            try {
                // Identify every node; only a node that reports a class
                // gets its name read.
                for (node in _state.value.addresses) {
                    identify(node)
                    // Reads the state again after identify, so this sees the class that identify
                    // just recorded.
                    if (_state.value.nodeAt(node)?.nodeClass != null) {
                        readOne(node, SetupFields.DEVICE_NAME.key)
                    }
                }
                val mcs = _state.value.motorControllers
                for (field in SetupFields.MOTOR_FACTS) readFact(mcs, field.key)
                // Runtime reads, each on every motor controller.
                for (node in mcs) readMotors(node)
                for (node in mcs) readCountsPerAmp(node)
                for (node in mcs) readWheelGeometry(node)
                for (node in mcs) readBoardStatus(node)
                // Machine keys are read per node only while the machine is apart.
                if (_state.value.machineApart) readMachineKeys(mcs)
                _state.update { it.copy(rideFactsRead = true) }
            } finally {
                // Unlocking in finally keeps a failed read from holding the lock, and happens
                // before next() so that next() can take the lock again.
                op.unlock()
                next()
            }
        }
    }

    /** Motor fact [key] read on every motor controller, or only on the first
     *  one for a machine key while the machine is not apart. */
    private suspend fun readFact(mcs: List<Int>, key: Key) {
        // For example, with controllers [3, 5] and the machine not apart, a machine key is read
        // only on 3.
        val nodes = if (isMachine(key) && !_state.value.machineApart) mcs.take(1) else mcs
        for (node in nodes) readOne(node, key)
    }

    /** Machine keys, read on every motor controller that is in the address
     *  list; stops at the first read that yields no result. */
    private suspend fun readMachineKeys(mcs: List<Int>) {
        for (key in MACHINE_KEYS) {
            for (node in mcs.filter { it in _state.value.addresses }) {
                // A missing result ends all machine-key reads, not just the current key.
                val r = awaitSlot { transport.readConfig(key, node) } ?: return
                if (r is ReadValue) {
                    // Stores the value only if this key has no pending local edit.
                    update(node) { current ->
                        if (current.writes[key]?.sending == true) current else recorded(current, key, r)
                    }
                }
            }
        }
    }

    /** Reads the machine keys of every motor controller on its own, when a
     * board is attached and no other operation holds the lock. */
    private fun readMachineApart() {
        // If no board is attached or another operation holds the lock, nothing runs and machineDue
        // keeps its value.
        if (_state.value.attached != null && op.tryLock()) {
            machineDue = false
            // From here on machine keys are read and recorded per node, not fanned out.
            _state.update { it.copy(machineApart = true) }
            scope.launch {
                try {
                    readMachineKeys(_state.value.motorControllers)
                } finally {
                    op.unlock()
                    next()
                }
            }
            return
        }
    }

    private fun isMachine(key: Key): Boolean = Scope.of(key.fieldId) == Scope.MACHINE

    /** The nodes a key on [node] applies to: all joined motor controllers for
     * a machine-scope key, otherwise just [node]. */
    private fun fanOut(node: Int, key: Key): List<Int> {
        val state = _state.value
        val motorControllers = state.motorControllers
        // Fan-out happens only when [node] is itself a motor controller and machine keys are not
        // being read apart.
        if (isMachine(key) && !state.machineApart && motorControllers.contains(node)) {
            return motorControllers
        }
        return listOf(node)
    }

    private suspend fun identify(node: Int) {
        if (!_state.value.addresses.contains(node)) return
        // A null slot result means no answer, so identity stays unchanged.
        val r = awaitSlot { transport.identify(node) } ?: return
        if (r is Identified) {
            update(node) { it.copy(identity = r.identity) }
        }
    }

    private suspend fun readOne(node: Int, key: Key) {
        if (!_state.value.addresses.contains(node)) return
        val result = awaitSlot { transport.readConfig(key, node) }
        if (result != null) {
            record(node, key, result)
        }
    }

    /** Reads the motor key of [node]; a default answer means one motor, any
     * other answer two, after which the side and limit keys are read too. */
    private suspend fun readMotors(node: Int) {
        val board = node.takeIf { _state.value.addresses.contains(it) } ?: return
        val r = awaitSlot { transport.readConfig(MOTOR_ONE, board) }
        // A failed or non-value answer leaves motors unset.
        val value = r as? ReadValue ?: return
        if (value.isDefault) {
            update(node) { it.copy(motors = 1) }
            return
        }
        update(node) { it.copy(motors = 2) }
        // Each key is read on its own; one that fails is skipped and the other is still stored.
        for (key in listOf(SIDE_ONE, LIMIT_ONE)) {
            val v = awaitSlot { transport.readConfig(key, board) }
            (v as? ReadValue)?.let { read ->
                update(node) { b -> b.copy(values = b.values + (key to read.value)) }
            }
        }
    }

    /**
     * Unknown motor count counts as one, giving 0 until 1; two motors give indices 0 and 1.
     */
    private fun motorsOf(node: Int): IntRange = 0 until (_state.value.setupOf(node).motors ?: 1)

    override fun onShown() {
        visible = true
        maybeRefresh()
    }

    override fun onHidden() {
        // Work already running is not cancelled; only later refreshes stop.
        visible = false
    }

    /** Reads the current calibration of each motor of the node; stops at the first missing reply. */
    private suspend fun readCountsPerAmp(node: Int) {
        // Reads are sent only to nodes in the current address list; any other node returns without
        // a request.
        if (node !in _state.value.addresses) return
        for (motor in motorsOf(node)) {
            // A null slot result ends the whole pass, so later motors keep their earlier values. A
            // reply that is not a ReadValue only skips this motor.
            val reply = awaitSlot {
                transport.readConfig(Fields.MOTOR_CURRENT_CAL.key(motor), node)
            } ?: return
            // A value that asLong cannot read clears countsPerAmp to null rather than keeping the
            // old number.
            if (reply is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(countsPerAmp = reply.value.asLong()?.toInt()) }
            }
        }
    }

    /** Reads pole pairs and wheel diameter for each motor of the node. */
    private suspend fun readWheelGeometry(node: Int) {
        if (node !in _state.value.addresses) return
        for (motor in motorsOf(node)) {
            // Unlike the calibration pass, a missing reply never stops the loop, so the diameter
            // is still read.
            val poles = awaitSlot {
                transport.readConfig(Fields.MOTOR_POLE_PAIRS.key(motor), node)
            }
            if (poles is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(polePairs = poles.value.asLong()?.toInt()) }
            }
            val diameter = awaitSlot {
                transport.readConfig(Fields.WHEEL_DIAMETER_MM.key(motor), node)
            }
            if (diameter is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(diameterMm = diameter.value.asLong()?.toInt()) }
            }
        }
    }

    /** Reads the board's status entries into its setup. */
    private suspend fun readBoardStatus(node: Int) {
        if (node !in _state.value.addresses) return
        // Any reply other than StatusEntries leaves the previous status untouched.
        when (val reply = awaitSlot { transport.readStatus(node) }) {
            is StatusEntries -> update(node) { b -> b.copy(status = reply.entries) }
            else -> return
        }
    }

    // ── dispatch ──────────────────────────────────────────────────────────────────────────────

    /** Runs any pending ride-facts or machine-apart pass, else refreshes the board. */
    private fun next() {
        // Only one pass starts per call, and ride facts always go before machine-apart. The
        // refresh runs only when neither is due.
        if (rideFactsDue) { readRideFacts(); return }
        if (machineDue) { readMachineApart(); return }
        if (visible) maybeRefresh()
    }

    // ── actions ───────────────────────────────────────────────────────────────────────────────

    override fun selectTarget(address: Int) {
        // An unknown address is ignored.
        val node = _state.value.nodeAt(address) ?: return
        _state.update { s ->
            s.copy(target = address, motor = if (node.isMotorController) address else s.motor)
        }
        maybeRefresh()
    }

    fun selectMotor(address: Int) {
        val node = _state.value.nodeAt(address)
        if (node != null && node.isMotorController) {
            // a motor page implies its bearer: follow the target unless you deliberately drove
            // elsewhere from a non-bearer.
            _state.update { s ->
                s.copy(
                    motor = address,
                    target = if (s.target in s.motorControllers) address else s.target,
                )
            }
            maybeRefresh()
        }
    }

    /** Refreshes the selected board while shown, unless it is already loaded. */
    private fun maybeRefresh() {
        val board = _state.value.board ?: return
        // A board already in loaded is not read again while shown, and nothing is read while
        // hidden.
        if (visible && board !in loaded) refresh()
    }

    /** Re-read the selected node's config + class-gated sensor fields. The single-flight gate
     *  drops a contending read; [next] runs once the in-flight phase frees. */
    override fun refresh() {
        val board = _state.value.board ?: return
        // A contending call returns here without marking the node loaded or setting reading.
        if (!op.tryLock()) return
        loaded += board
        update(board) { it.copy(reading = true) }
        scope.launch {
            // The finally block clears reading and frees the gate even if a read throws or the
            // coroutine is cancelled; otherwise every later refresh would be dropped.
            try { readAll(board); resolveWrites(board) } finally {
                update(board) { it.copy(reading = false) }
                // The gate is unlocked before next() runs, so it is already free when next() is
                // called.
                op.unlock()
                next()
            }
        }
    }

    /** Read every config field for [board] in order, gated on the node's class. Stops as soon as
     *  the board is no longer reachable or a read comes back empty. */
    private suspend fun readAll(board: Int) {
        // The field set is gated on the node's class, so identify the node first if it isn't known.
        if (_state.value.nodeAt(board)?.nodeClass == null) identify(board)
        // If identify didn't set a class, rowsFor gets null.
        val fields = SetupFields.rowsFor(_state.value.nodeAt(board)?.nodeClass)
        for (f in fields) {
            if (board !in _state.value.addresses) return
            // An empty read ends the pass, and the IMU and protection reads after the loop are
            // skipped too.
            val r = awaitSlot { transport.readConfig(f.key, board) } ?: return
            record(board, f.key, r)
        }
        // The IMU bus is only read for classes that carry the IMU model field.
        if (SetupFields.IMU_MODEL in fields) readImuBus(board)
        // The protection inputs are only read when the node has a per-motor field.
        if (fields.any { it.motor != null }) readProtectionInputs(board)
    }

    /** Read [board]'s protection inputs (see [Checks.protectionInputKeys]) for each of its motors and
     *  publish the non-default values. Stops without publishing as soon as the board is no longer
     *  reachable or a read doesn't return a value. */
    private suspend fun readProtectionInputs(board: Int) {
        // Values collect locally and are published once, so an aborted pass leaves the earlier
        // protectionInputs untouched.
        val vals = mutableMapOf<Key, Value>()
        val keys = mutableListOf<Key>()
        for (m in motorsOf(board)) keys += Checks.protectionInputKeys(m)
        for (k in keys) {
            if (board !in _state.value.addresses) return
            // Any result that isn't a ReadValue also ends the pass.
            val r = awaitSlot { transport.readConfig(k, board) } as? ReadValue ?: return
            // Default values are left out, so the published map holds only non-default settings.
            if (!r.isDefault) vals[k] = r.value
        }
        update(board) { it.copy(protectionInputs = vals) }
    }

    /** Read [board]'s IMU bus settings and store the non-default ones. Stops without publishing as
     *  soon as the board is no longer reachable or a read doesn't return a value. */
    private suspend fun readImuBus(board: Int) {
        val vals = mutableMapOf<Key, Value>()
        for (k in IMU_BUS) {
            if (board !in _state.value.addresses) return
            val r = awaitSlot { transport.readConfig(k, board) } as? ReadValue ?: return
            if (!r.isDefault) vals[k] = r.value
        }
        update(board) { it.copy(imuBus = vals) }
    }

    /** Store a field result for [board] and every node [fanOut] shares it with. */
    private fun record(board: Int, key: Key, result: ConfigReadResult) {
        for (n in fanOut(board, key)) update(n) { f ->
            recorded(f, key, result)
        }
    }

    // After any read the key sits in exactly one of values, unread or garbled.
    private fun recorded(b: BoardSetup, key: Key, result: ConfigReadResult): BoardSetup = when (result) {
        is ReadValue ->
            // Values and read status move together.
            b.copy(values = b.values + (key to result.value), unread = b.unread - key, garbled = b.garbled - key)
        is Malformed ->
            b.copy(values = b.values - key, unread = b.unread - key, garbled = b.garbled + key)
        else ->
            b.copy(values = b.values - key, unread = b.unread + key, garbled = b.garbled - key)
    }

    private fun resolveWrites(node: Int) {
        update(node) {
            // A failed write whose value the board now holds counts as written.
            val resolved = it.writes.filter { (key, write) -> write.failed && it.values[key] == write.want }
            if (resolved.isEmpty()) it else it.copy(
                writes = it.writes + resolved.mapValues { (_, write) -> write.copy(state = WriteState.Written) },
            )
        }
    }

    /**
     * The one way anything gets written: stage the change and send it once edits have settled.
     *
     * `flow` fields are not edited here. `machine` fields are handed to [writeToMachine].
     */
    override fun edit(key: Key, value: Value) {
        val field = SetupFields.forKey(key) ?: return
        if (field.editor is Editor.Flow) return
        // Machine fields bypass the armed and leader checks in send.
        if (field.machine) { writeToMachine(key, value); return }
        val b = _state.value.board ?: return
        send(b, key, value)
    }

    /** Re-send a field's last wanted value, unless it is still sending. */
    override fun retry(key: Key) {
        val b = _state.value.board ?: return
        val prev = _state.value.setupOf(b).writes[key] ?: return
        // This avoids a second copy while the first is in flight.
        if (prev.sending) return
        // Machine fields go back to the machine, as in edit.
        val field = SetupFields.forKey(key)
        if (field != null && field.machine) {
            writeToMachine(key, prev.want)
            return
        }
        send(b, key, prev.want)
    }

    /** Send one field through the settle/coalesce path. Nothing is sent while [isArmed] is true
     *  or the leader refuses the write. */
    private fun send(b: Int, key: Key, value: Value) {
        if (isArmed()) return
        if (leaderRefused(mapOf(b to mapOf(key to value)))) return
        if (!enqueue(b, key, value)) return
        // The write is queued: re-check the rotation after this edit.
        update(b) { it.copy(rotationCheck = checkAfterEdit(it, key)) }
        notice(null)
        startDraining()
    }

    /**
     * Stage a write. [together] is the caller's pending edit, applied to the values that will be
     * checked.
     * Returns whether anything went into the queue.
     *
     * A refused write never enters the queue; its refusal is shown as a notice. Any copy of the
     * same write still waiting is withdrawn.
     */
    private fun enqueue(b: Int, key: Key, value: Value, together: Map<Key, Value> = mapOf(key to value)): Boolean {
        val field = SetupFields.forKey(key) ?: return false
        if (field.takesEffect == null) return false
        val setup = _state.value.setupOf(b)
        // The value's own range is checked first; the IMU model is checked against its bus group,
        // every other field against the value checks, keeping only refusals of the edited keys.
        val refusal = when {
            // The range check runs first, so the group and value checks only see in-range values.
            !field.accepts(value) -> SetupNotice.OutOfRange(key)
            key != SetupFields.IMU_MODEL.key ->
                Checks.checkValues(setup.values + together).firstOrNull { f -> f.key in together }
                    ?.let(SetupNotice::CheckRefused)
            else -> imuGroupRefusal(setup, key, value)
        }
        if (refusal != null) { notice(refusal); return false }
        val target = Target(b, key)
        // Removing before re-inserting moves a re-edited field to the end of the queue's order; a
        // plain put would keep its old position.
        queue.remove(target); waitsFor.remove(target)
        if (setup.values[key] == value) {
            // Back at its own value: nothing needs sending, and the write still on screen goes.
            if (setup.writes[key] != null) update(b) { it.copy(writes = it.writes - key) }
            return false
        }
        queue[target] = value
        // Bumping the count makes a pending settle wait start over.
        edits++
        update(b) { it.copy(writes = it.writes + (key to FieldWrite(value, state = WriteState.Sending))) }
        return true
    }

    /** `0` switches the IMU off, and an off IMU has nothing to be wrong about. */
    private fun imuGroupRefusal(board: BoardSetup, key: Key, value: Value): SetupNotice? {
        if (value == Value.U8(0)) return null
        // Without the bus read there is nothing to check the model against.
        val provided = board.imuBus ?: return SetupNotice.BusUnread(key)
        val refused = Checks.checkGroups(provided + (key to value)).firstOrNull() ?: return null
        return SetupNotice.CheckRefused(refused)
    }

    /**
     * Send the queue to the board until it is empty, each round after edits have settled and
     * under [op]. At most one drain runs at a time.
     */
    private fun startDraining() {
        // The flag is set before launch, so a second call made before the coroutine runs still
        // returns here.
        if (draining) return
        draining = true
        scope.launch {
            try {
                // Edits made while a drain holds the lock land in the queue, so the loop re-checks
                // and settles again.
                while (queue.isNotEmpty()) {
                    awaitSettle()
                    // The lock is held only while sending, not during the settle wait.
                    op.withLock { drain() }
                }
            } finally {
                // Reset in finally so a failed or cancelled drain cannot block every later one.
                draining = false
                next()
            }
        }
    }

    /** Idle until no edit has landed for [EDIT_SETTLE_MS]. */
    private suspend fun awaitSettle() {
        // Each pass snapshots the edit count and sleeps; it returns only after a full window with
        // no new edit. With edits at 0 and 150 ms, the first wait ends at 200 with the count
        // changed, and the second ends at 400 unchanged, so sending starts at 400.
        while (true) { val seen = edits; delay(EDIT_SETTLE_MS); if (edits == seen) return }
    }

    /** Send queued writes in order; a state that stops the queue drops the rest. */
    private suspend fun drain() {
        while (queue.isNotEmpty()) {
            val target = queue.keys.first()
            // Taken off the queue before sending, so an edit that lands during sendOne queues
            // afresh instead of being lost. The key came from keys just above, so the check never
            // fails.
            val want = checkNotNull(queue.remove(target))
            val state = sendOne(target, want)
            mark(target, state)
            if (stopsTheQueue(state)) {
                dropQueue(state)
                return
            }
        }
    }

    /**
     * Sends one queued write. It is skipped while anything it waits for hasn't landed, and not sent
     * when its node isn't one of the known addresses or no request slot was granted.
     */
    private suspend fun sendOne(target: Target, want: Value): WriteState {
        // The dependency list is taken off on the first attempt, so it is checked only once for
        // this write.
        val after = waitsFor.remove(target) ?: emptyList()
        if (after.any { !landed(it) }) return WriteState.Skipped
        val board = target.node.takeIf { it in _state.value.addresses } ?: return WriteState.NotSent
        val result = awaitSlot { transport.writeConfig(target.key, want, board) } ?: return WriteState.NotSent
        return fold(target, want, result, board)
    }

    /** An armed refusal, or a write that couldn't go out with nothing attached, halts the rest of the queue. */
    private fun stopsTheQueue(state: WriteState): Boolean =
        state == WriteState.Refused(CfgRefusal.ARMED) ||
            state == WriteState.NotSent && _state.value.attached == null

    /** Whether the most recent write to [target] was confirmed. */
    private fun landed(target: Target): Boolean =
        _state.value.setupOf(target.node)
            .writes[target.key]?.state == WriteState.Written

    /** Turns a board's answer to a write into the write's state, re-reading the field where the answer leaves it open. */
    private suspend fun fold(target: Target, want: Value, result: ConfigWriteResult, board: Int): WriteState {
        val (node, key) = target
        return when (result) {
            is WriteVerified -> {
                // Records the value the board reports as stored and clears the field's unread and
                // garbled marks.
                update(node) {
                    it.copy(
                        values = it.values + (key to result.stored),
                        unread = it.unread - key,
                        garbled = it.garbled - key,
                    )
                }
                WriteState.Written
            }
            is WriteMismatch -> {
                // Re-reads so the shown value follows the board, not the request.
                reread(node, key, board)
                WriteState.Mismatch(result.stored)
            }
            is Refused -> WriteState.Refused(result.refusal)
            TimedOut -> {
                // No answer: the write may still have landed, so trust what the board reads back.
                reread(node, key, board)
                // Counts as written only when the value read back equals the wanted one. A reread
                // that gets no slot leaves the stored value unchanged.
                if (_state.value.setupOf(node).values[key] == want) WriteState.Written else WriteState.Unanswered
            }
            is Malformed -> WriteState.Garbled
            Busy -> WriteState.SlotBusy
        }
    }

    private suspend fun reread(node: Int, key: Key, board: Int) =
        awaitSlot { transport.readConfig(key, board) }?.let { record(node, key, it) }

    private fun mark(target: Target, state: WriteState) {
        update(target.node) { b ->
            val want = b.writes[target.key]?.want ?: return@update b
            b.copy(writes = b.writes + (target.key to FieldWrite(want, state)))
        }
    }

    /** Empties the queue, leaving every dropped write marked with [state]. */
    private fun dropQueue(state: WriteState) {
        // Copied before clearing so the dropped writes can still be marked.
        val dropped = queue.toMap()
        queue.clear()
        waitsFor.clear()
        for ((target, value) in dropped) {
            update(target.node) { it.copy(writes = it.writes + (target.key to FieldWrite(value, state))) }
        }
    }

    /** Editing a frame field resets the rotation check. */
    private fun checkAfterEdit(b: BoardSetup, key: Key): RotationCheck =
        if (SetupFields.FRAME.any { it.key == key }) RotationCheck() else b.rotationCheck

    override fun chooseFrame(value: Int) {
        writeToMachine(SetupFields.CONTROL_FRAME.key, Value.U8(value))
    }

    /** Queues the same value for every motor controller. */
    private fun writeToMachine(key: Key, value: Value) {
        // Nothing is queued while armed.
        if (isArmed()) return
        val boards = _state.value.motorControllers
        // The whole plan is checked before anything is queued, so a refusal leaves the queue
        // untouched.
        if (leaderRefused(boards.associateWith { mapOf(key to value) })) return
        var queued = false
        for (node in _state.value.motorControllers) {
            // enqueue is called before the || so it runs for every node even after one has queued.
            queued = enqueue(node, key, value) || queued
        }
        if (queued) {
            notice(null)
            startDraining()
        }
    }

    /**
     * Makes [address] the leader and every other motor controller a follower. When both sides were
     * queued, the leader's write waits until every follower's has landed.
     */
    override fun chooseLeader(address: Int) {
        if (isArmed()) return
        val boards = _state.value.motorControllers
        if (address !in boards) return
        val key = SetupFields.CONTROL_LEADER.key
        // 1 for the chosen leader, 0 for every follower.
        val valueFor = { node: Int -> Value.U8(if (node == address) 1 else 0) }
        if (leaderRefused(boards.associateWith { mapOf(key to valueFor(it)) })) return
        // Keeps only the followers whose write was actually queued.
        val followers = boards.filter { it != address }.filter { enqueue(it, key, valueFor(it)) }
        val leaderQueued = enqueue(address, key, valueFor(address))
        // With motor controllers 1, 2 and 3 and leader 2, the write to 2 waits for the writes to 1
        // and 3. It waits only when both sides were queued.
        if (followers.isNotEmpty() && leaderQueued) {
            waitsFor[Target(address, key)] = followers.map { Target(it, key) }
        }
        if (followers.isNotEmpty() || leaderQueued) {
            notice(null)
            startDraining()
        }
    }

    /**
     * Whether the writes would change the leader in a way that must be refused.
     * Every motor controller's stored leader keys, overlaid with its pending
     * writes, are checked together; a controller whose leader keys are neither
     * read nor written is refused as unread.
     */
    private fun leaderRefused(writes: Map<Int, Map<Key, Value>>): Boolean {
        // No write touches a leader key, so nothing is read and no notice is set.
        if (writes.values.none { write -> write.keys.any { Checks.changesLeader(it) } }) return false
        val state = _state.value
        val boards = state.motorControllers.map { node ->
            val stored = Checks.LEADER_KEYS.associateWith { state.setupOf(node).values[it] }
            val unread = stored.filterValues { it == null }.keys
            // A leader key that was never read is acceptable only if this batch writes it;
            // otherwise the whole batch is refused.
            if ((unread - (writes[node] ?: emptyMap()).keys).isNotEmpty()) {
                notice(SetupNotice.LeaderUnread(node))
                return true
            }
            // The pending writes come on the right of the plus, so they override the stored values
            // for the same key.
            node to (stored.mapNotNull { (key, value) -> value?.let { key to it } }.toMap() + (writes[node] ?: emptyMap()))
        }
        val refusal = Checks.checkLeader(boards) ?: return false
        notice(SetupNotice.CheckRefused(refusal))
        return true
    }

    /** Mark one motor controller as the right wheel and clear the mark on all others. */
    override fun chooseRightWheel(address: Int) {
        // Edits are refused while the board is armed, and no notice is set.
        if (isArmed()) return
        val motorControllers = _state.value.motorControllers
        if (address !in motorControllers) return
        val key = SetupFields.CONTROL_SIDE.key
        // The filter keeps only the controllers whose clearing write was actually queued, because
        // enqueue runs inside it.
        val cleared = motorControllers.filter { it != address }.filter { enqueue(it, key, Value.U8(0)) }
        val chosen = enqueue(address, key, Value.U8(1))
        // The chosen wheel's write waits for the others to be cleared.
        if (cleared.isNotEmpty() && chosen) {
            // The dependency is recorded only when both sides were queued, so a write never waits
            // on a clear that was not queued.
            waitsFor[Target(address, key)] = cleared.map { Target(it, key) }
        }
        if (cleared.isNotEmpty() || chosen) {
            notice(null)
            startDraining()
        }
    }

    override fun editFrame(roles: List<Int>, signs: List<Int>) {
        if (isArmed()) return
        // Lists of the wrong size throw an exception even when no board is selected.
        require(roles.size == SetupFields.AXIS_ROLE.size && signs.size == SetupFields.AXIS_SIGN.size)

        val board = _state.value.board ?: return

        // Keep the stored roles when they mean the same as the requested ones.
        val desiredRoles = _state.value.setupOf(board).storedRoles.let { stored ->
            if (stored != null && Orientation.effectiveRoles(stored) == Orientation.effectiveRoles(roles)) stored else roles
        }
        Orientation.check(signs, desiredRoles)?.let {
            notice(SetupNotice.FrameRefused(it))
            return
        }
        val edits: List<Pair<Key, Value>> = SetupFields.AXIS_SIGN.mapIndexed { i, f -> f.key to Value.I32(signs[i]) } +
            SetupFields.AXIS_ROLE.mapIndexed { i, f -> f.key to Value.U8(desiredRoles[i]) }
        val map = edits.toMap()
        var queued = false
        for ((edit, value) in edits) {
            // Every enqueue receives the full frame, so each edit can be judged against the other
            // edits in the batch.
            if (enqueue(board, edit, value, map)) queued = true
        }
        // When nothing was queued, the existing rotation check and notice stay as they are.
        if (!queued) return
        // A rotation check made against the old frame no longer applies.
        update(board) { it.copy(rotationCheck = RotationCheck()) }
        notice(null)
        startDraining()
    }

    /** Add the current pitch and roll to the stored level trims. */
    override fun setLevel() {
        if (isArmed()) return
        val state = _state.value
        val board = state.board ?: return
        val current = state.current
        val angle = attitudeOf(state)

        // A pending trim or frame edit blocks levelling.
        val staleEdit = SetupFields.LEVEL_TRIM.firstOrNull { current.pending(it) }
            ?: SetupFields.FRAME.firstOrNull { current.pending(it) }
        val blocked = when {
            staleEdit != null -> blockedBy(staleEdit)
            angle == null -> Blocked.NO_TELEMETRY
            SetupFields.LEVEL_TRIM.any { f -> current.values[f.key] !is Value.I16 } -> Blocked.NOT_READ
            else -> null
        }
        // Testing angle again makes it non-null below, and a missing block reason falls back to
        // NO_TELEMETRY.
        if (blocked != null || angle == null) {
            notice(SetupNotice.LevelUnavailable(blocked ?: Blocked.NO_TELEMETRY))
            return
        }
        val attitude = listOf(angle.pitch, angle.roll)
        SetupFields.LEVEL_TRIM.forEachIndexed { i, field ->
            val old = current.values.getValue(field.key) as Value.I16
            // The sum is clamped to the Short range before it is stored as I16. For example, 32000
            // plus 1500 is stored as 32767.
            val new = (old.v + attitude[i]).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            send(board, field.key, Value.I16(new))
        }
    }

    private fun blockedBy(field: SetupField): Blocked =
        if (field.takesEffect == Effect.ARM) Blocked.AWAITING_ARM else Blocked.AWAITING_RESTART

    /** Passes when pitch and roll are both within 1000 of level. */
    override fun checkLevel() = runCheck { check, pitch, roll ->
        check.copy(level = if (abs(pitch) <= LEVEL_TOLERANCE_CENTIDEG && abs(roll) <= LEVEL_TOLERANCE_CENTIDEG) CheckResult.PASS else CheckResult.FAIL)
    }

    /** Passes when the board leans forward, with pitch at or below -1000. */
    override fun checkForwardLean() = runCheck { check, pitch, _ ->
        check.copy(forwardLean = if (pitch <= -LEAN_MIN_CENTIDEG) CheckResult.PASS
        else if (pitch >= LEAN_MIN_CENTIDEG) CheckResult.FAIL
        else CheckResult.INCONCLUSIVE)
    }

    private fun runCheck(step: (RotationCheck, Int, Int) -> RotationCheck) {
        val state = _state.value
        val current = state.current
        val angle = attitudeOf(state)

        val staleEdit = SetupFields.FRAME.firstOrNull { current.pending(it) }
        val blocked = when {
            staleEdit != null -> blockedBy(staleEdit)
            angle == null -> Blocked.NO_TELEMETRY
            current.storedSigns == null -> Blocked.NOT_READ
            else -> null
        }
        if (blocked != null || angle == null) {
            notice(SetupNotice.CheckUnavailable(blocked ?: Blocked.NO_TELEMETRY))
            return
        }

        // A non-null angle already implies a selected board, because attitudeOf returns null
        // without one.
        val board = state.board ?: return
        update(board) { b -> b.copy(rotationCheck = step(b.rotationCheck, angle.pitch, angle.roll)) }
        notice(null)
    }

    /** The live attitude of the selected board, if it is sending telemetry. */
    private fun attitudeOf(s: SetupState): CyclicState? {
        val board = s.board ?: return null
        return transport.telemetry.value[board]?.cyclic
    }

    override fun dismissNotice() {
        notice(null)
    }

    /**
     * Runs [request] once the request slot is free ([whenSlotFree]). Null when nothing is
     * attached before a try, so no slot can be had and nothing more is sent.
     */
    private suspend fun <T : Any> awaitSlot(request: suspend () -> T): T? =
        whenSlotFree { if (_state.value.attached == null) null else request() }

    companion object {
        /** ms quiet after the last edit before the queue is sent, so a value typed in keystrokes
         *  goes out as one write. */
        const val EDIT_SETTLE_MS = 200L
        const val LEAN_MIN_CENTIDEG = 1000
        const val LEVEL_TOLERANCE_CENTIDEG = 1000
        const val REWALK_INTERVAL_MS = 3000L
        val MOTOR_ONE: Key = Fields.MOTOR_GATE_HI_A.key(1)
        val SIDE_ONE: Key = Fields.CONTROL_SIDE.key(1)
        val LIMIT_ONE: Key = Fields.MOTOR_CURRENT_LIMIT.key(1)

        /** The pin keys of the IMU group, plus its instance key if it has one. */
        val IMU_BUS: List<Key> = Checks.GROUPS.first { it.switch == SetupFields.IMU_MODEL.key }.let { group ->
            group.pins.map { it.first.key } + listOfNotNull(group.instance?.first)
        }
    }

}

/** ms between two asks of a request slot that answered [Busy]. */
internal const val SLOT_RETRY_MS = 50L

/** How often a request is asked while the slot answers [Busy]. */
internal const val SLOT_TRIES = 20

/**
 * Runs [request] once the request slot is free: a [Busy] answer is asked again every
 * [SLOT_RETRY_MS] for up to [SLOT_TRIES] tries, and then returned.
 */
internal suspend fun <T> whenSlotFree(request: suspend () -> T): T {
    var tries = 0
    while (true) {
        val r = request()
        if (r != Busy || ++tries == SLOT_TRIES) return r
        delay(SLOT_RETRY_MS)
    }
}
