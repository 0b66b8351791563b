package com.dalvaro.remote

import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.config.ConfigWriteResult
import com.ixlalin.protocol.config.Malformed
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.WriteMismatch
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupFields
import kotlinx.coroutines.flow.MutableStateFlow

class SetupModel(
    private val transport: IxlalinTransport,
    private val isArmed: () -> Boolean,
) : SetupActions {

    private val _state = MutableStateFlow(SetupState())

    /** Writes waiting to be sent, in the order they were queued. */
    private val queue = LinkedHashMap<Target, Value>()

    /** Writes held back because they have to land after something else does. */
    private val waitsFor = mutableMapOf<Target, List<Target>>()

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
}
