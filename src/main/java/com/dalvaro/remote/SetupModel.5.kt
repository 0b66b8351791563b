package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SetupModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
) : SetupActions {

    private val _state = MutableStateFlow(SetupState())

    /** Single-flight gate: only one read phase runs at a time, so overlapping readers can't
     *  interleave their update()s on a node's fields. A contender skips. */
    private val op = Mutex()
    /** Nodes whose config read has been started this session. */
    private val loaded = mutableSetOf<Int>()

    /** Re-read the selected node's config + class-gated sensor fields. The single-flight gate
     *  drops a contending read; [next] runs once the in-flight phase frees. */
    override fun refresh() {
        val board = _state.value.board ?: return
        // A contending call returns here without marking the node loaded or setting loading.
        if (!op.tryLock()) return
        loaded += board
        update(board) { it.copy(loading = true) }
        scope.launch {
            // The finally block clears loading and frees the gate even if a read throws or the
            // coroutine is cancelled; otherwise every later refresh would be dropped.
            try { readAll(board); resolveWrites(board) } finally {
                update(board) { it.copy(loading = false) }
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
        val vals = mutableMapOf<Key, Any>()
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
        val vals = mutableMapOf<Key, Any>()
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

    private companion object {
        /** Keys read for the IMU bus settings. */
        private val IMU_BUS = listOf(SetupFields.IMU_OUTPUT_1, SetupFields.IMU_OUTPUT_2)
    }
}
