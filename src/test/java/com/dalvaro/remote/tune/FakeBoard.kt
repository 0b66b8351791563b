/*
 * Fakes a one-board transport for the Tune rules, keeping tune values in a staged map and config
 * values in a flash map. Every call is logged to calls, then waits on gate when one is set. It
 * then returns and removes a scripted answer for its call name and key if one exists, or else the
 * map-backed result. Methods the Tune rules do not use throw.
 */
package com.dalvaro.remote.tune

import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.NodeTick
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.TelemetryUi
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.StagedValue
import com.ixlalin.protocol.config.TuneVerified
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

/** A transport for the rule tests: one board with a staged and a flash store, answers scripted per call. */
class FakeBoard : IxlalinTransport {
    override val connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    override val attachedBoard = MutableStateFlow<Int?>(ADDRESS)
    override val nodes = MutableStateFlow(listOf(ADDRESS))
    override val telemetry = MutableStateFlow(emptyMap<Int, TelemetryUi>())
    override val frameStats = MutableStateFlow(emptyMap<Int, FrameStats>())

    /**
     * Staged values read as 0 until written.
     */
    val staged = mutableMapOf<Key, Int>()
    val flash = mutableMapOf<Key, Value>()

    /** Answers that stand in for the store's, once each, by call name and key. */
    val answers = mutableMapOf<Pair<String, Key>, Any>()

    /** Each call, as "name field.index" with the value of a tune write. */
    val calls = mutableListOf<String>()

    /** While set, every call waits for it. */
    var gate: CompletableDeferred<Unit>? = null

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> answer(name: String, key: Key, value: Int? = null, store: () -> T): T {
        // Logged before the gate wait, so a held call already shows in calls; a writeTune of 50 to
        // field 5 index 0 logs "writeTune 5.0 50".
        calls += "$name ${key.fieldId}.${key.index}" + (value?.let { " $it" } ?: "")
        // Completing the deferred releases every waiting call at once.
        gate?.await()
        // A scripted answer skips the store lambda, so the maps stay unchanged.
        return answers.remove(name to key) as T? ?: store()
    }

    override suspend fun readTune(key: Key, node: Int) = answer("readTune", key) { StagedValue(staged[key] ?: 0) }

    override suspend fun writeTune(key: Key, value: Int, node: Int) =
        answer("writeTune", key, value) { staged[key] = value; TuneVerified(value) }

    /**
     * A key never written reads as I16(0).
     */
    override suspend fun readConfig(key: Key, node: Int) =
        answer("readConfig", key) { ReadValue(flash[key] ?: Value.I16(0)) }

    override suspend fun writeConfig(key: Key, value: Value, node: Int) =
        answer("writeConfig", key) { flash[key] = value; WriteVerified(value) }

    override fun connect() {}
    override fun disconnect() {}
    override fun setTickSource(source: (() -> List<NodeTick>)?) {}
    override suspend fun rewalk(probe: List<Int>) = error("not used")
    override suspend fun unstoreConfig(key: Key, value: Value, node: Int) = error("not used")
    override suspend fun identify(node: Int) = error("not used")
    override suspend fun readStatus(node: Int) = error("not used")

    companion object {
        const val ADDRESS = 0x21
    }
}
