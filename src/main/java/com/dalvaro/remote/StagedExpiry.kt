package com.dalvaro.remote

import com.ixlalin.protocol.store.Key
import kotlinx.coroutines.delay

/**
 * The bounded expiry of a marking edit's hull and token entry.
 */
internal class StagedExpiry(
    private val bound: Long,
    private val model: TuneModel,
    private val id: Pair<Int, Key>,
    private val token: Int,
    private val node: Int,
    private val key: Key,
) {
    /**
     * Cancelling this during the delay leaves the token and hull in place.
     */
    suspend fun run() {
        delay(bound)
        // only expire if no later edit replaced the token
        if (model.markTokens[id] == token) {
            // The token, hull and converging key are dropped together, so none outlives the
            // others.
            model.markTokens.remove(id)
            model.hulls.remove(id)
            model.update(node) { it.copy(converging = it.converging - key) }
        }
    }
}
