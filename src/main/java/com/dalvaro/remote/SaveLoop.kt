package com.dalvaro.remote

import com.ixlalin.protocol.store.Key

/**
 * Persists each dirty gain, then reads back flash and the staged value for every dirty key.
 */
internal class SaveLoop(
    private val dirty: Map<Key, Int>,
    private val model: TuneModel,
) {
    /**
     * A failed flash readback returns before any staged readback runs.
     */
    suspend operator fun invoke(node: Int, board: Int) {
        // Phase 1: persist; a failed persist ends this phase but the readbacks still run.
        for ((key, value) in dirty) {
            // This is break rather than return, so both readback phases still cover every dirty
            // key, including unpersisted ones.
            if (!model.persist(key, value, board)) break
        }
        // Phase 2: readback-verify flash.
        dirty.keys.forEach { key ->
            if (!model.readFlash(node, board, key)) return
        }
        // Phase 3: read back the staged value.
        dirty.keys.forEach { key ->
            if (!model.readStaged(node, board, key)) return
        }
    }
}
