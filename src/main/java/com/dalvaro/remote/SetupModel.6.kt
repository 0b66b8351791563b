package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.Malformed
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.model.Editor
import com.dalvaro.remote.model.SetupFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** ms quiet after the last edit before the queue is sent, so a value typed in keystrokes goes
 *  out as one write. */
private const val SETTLE_MS = 200L

/**
 * Records config reads per board, and stages edited fields in a write queue that is sent once
 * edits have settled for [SETTLE_MS]. `machine` fields go to [writeToMachine] instead of the
 * queue. Nothing is queued while [isArmed] answers true.
 */
class SetupModel(
    private val scope: CoroutineScope,
    private val isArmed: () -> Boolean = { false },
) : SetupActions {
    private var draining = false
    private var edits = 0
    private val op = Mutex()
    private val queue = LinkedHashMap<Target, Value>()
    private val waitsFor: MutableMap<Target, List<Target>> = LinkedHashMap()

    private val _state = MutableStateFlow<SetupState>(SetupState.NoConnection)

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
        update(b) { it.copy(rotation = checkAfterEdit(it, key)) }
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

    /** Idle until no edit has landed for [SETTLE_MS]. */
    private suspend fun awaitSettle() {
        // Each pass snapshots the edit count and sleeps; it returns only after a full window with
        // no new edit. With edits at 0 and 150 ms, the first wait ends at 200 with the count
        // changed, and the second ends at 400 unchanged, so sending starts at 400.
        while (true) { val seen = edits; delay(SETTLE_MS); if (edits == seen) return }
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
}
