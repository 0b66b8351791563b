package com.dalvaro.remote

import com.ixlalin.protocol.store.Key

/**
 * Stages each target value back and rereads it, stopping at the first failure.
 */
internal class RevertLoop(
    private val targets: Map<Key, Int>,
    private val model: TuneModel,
) {
    /**
     * Keys are staged in map iteration order. The first false result leaves later keys unreverted,
     * and an empty map does nothing.
     */
    suspend operator fun invoke(node: Int, board: Int) {
        targets.forEach { (key, baseline) ->
            if (!model.stageAndReread(node, board, key, baseline)) return
        }
    }
}
