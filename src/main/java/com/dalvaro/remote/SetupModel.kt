package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.TelemetryUi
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

class SetupModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
    /** Whether vehicle mode is armed; rewalks are skipped while it is. */
    private val isArmed: () -> Boolean,
) : SetupActions {

    private val _state = MutableStateFlow(SetupState())
    val state: StateFlow<SetupState> = _state.asStateFlow()

    /** Serializes bus operations. */
    private val op = Mutex()

    /** Nodes whose values have been loaded; dropped when they leave the bus
     *  or restart. */
    private val loaded = mutableSetOf<Int>()
    /** Whether the ride facts must be re-read: set on attach and on a
     *  restart. */
    private var rideFactsDue = false
    /** Whether the machine values are due, set when a controller reports
     *  that its machine values disagree. */
    private var machineDue = false

    /** Pending writes, keyed by target. */
    private val queue = LinkedHashMap<Target, Value>()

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
    }

    /** Rewalks the bus from the attached board and the motor controllers
     *  heard from; skipped while armed or while another operation holds [op]. */
    internal suspend fun rewalk() {
        val value = _state.value
        val attached = value.attached ?: return
        // Skip rather than wait: if another operation holds the lock, this walk is dropped, not
        // queued.
        if (isArmed() || !op.tryLock()) return
        try {
            transport.rewalk(listOf(attached) + value.motorControllers.filter { it in heard })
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
                _state.update { prior2 ->
                    prior2.copy(
                        attached = null,
                        addresses = emptyList(),
                        boards = prior2.boards.mapValues { (_, b) ->
                            b.dropped()
                        },
                        machineApart = false,
                        machineDue = false,
                        motor = prior2.selectedMotor ?: prior2.motor,
                        board = prior2.board ?: prior2.target,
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
        if (wrong) {
            machineDue = true
            _state.update { it.copy(machineDue = true) }
        }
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
            rotation = RotationCheck(),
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

    private fun notice(note: SetupNotice) {
        _state.update { it.copy(notice = note) }
    }

    companion object {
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
