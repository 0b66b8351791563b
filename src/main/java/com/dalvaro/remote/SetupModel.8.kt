package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.store.Effect
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

class SetupModel(
    private val transport: IxlalinTransport,
    /** Whether the board is armed; setup edits are refused while it is. */
    private val isArmed: () -> Boolean,
) : SetupActions {

    private val _state = MutableStateFlow(SetupState())
    val state: StateFlow<SetupState> = _state

    /** For each write, the writes that it waits for. */
    private val waitsFor = mutableMapOf<Target, List<Target>>()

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
        check.copy(level = if (abs(pitch) <= 1_000 && abs(roll) <= 1_000) CheckResult.PASS else CheckResult.FAIL)
    }

    /** Passes when the board leans forward, with pitch at or below -1000. */
    override fun checkForwardLean() = runCheck { check, pitch, _ ->
        check.copy(forwardLean = if (pitch <= -1_000) CheckResult.PASS
        else if (pitch >= 1_000) CheckResult.FAIL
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
}
