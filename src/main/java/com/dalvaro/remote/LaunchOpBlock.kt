package com.dalvaro.remote

import kotlinx.coroutines.flow.update

/**
 * The op-serializing body behind a launched operation: unless [now], take [TuneModel.op]
 * (raising [TuneModel.laneWanted] while waiting for it), run [block], then apply [unmark]
 * to the state, release the lock and flush anything held back while the block ran.
 */
internal class LaunchOpBlock(
    private val now: Boolean,
    private val model: TuneModel,
    private val block: suspend () -> Unit,
    private val unmark: (TuneState) -> TuneState,
) {
    suspend fun run() {
        // When now is true, the block runs without waiting for op.
        if (!now) {
            // signal a pending lane request while waiting for the op lock
            model.laneWanted = true
            model.op.lock()
            // Cleared once the lock is held, because the request is no longer pending.
            model.laneWanted = false
        }
        try {
            block()
        } finally {
            // Inside finally, so the state is unmarked and released even if block throws or is
            // cancelled. Unmarking comes before the flush and refresh.
            model._state.update(unmark)
            model.op.unlock()
            model.flushDeferredRelease()
            model.maybeRefresh()
        }
    }
}
