/*
 * Implements IxlalinTransport over one in-memory store for the layout rule tests. The state flows
 * start as one connected board at ADDRESS whose telemetry names a known chip, and tests replace
 * telemetry.value to report a restart or an unknown chip. The read, write and unstore calls all
 * pass through answer(), which returns Busy while busy is set, logs writes and unstores in calls,
 * and otherwise hands back a scripted answer once before falling through to the store. The node
 * argument is ignored, so every address reads and writes the same store.
 */
package com.dalvaro.remote.layout

import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.NodeTick
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.TelemetryUi
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.linkctl.CyclicObs
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.flow.MutableStateFlow

/** A transport for the rule tests: one board with a store, answers scripted per call and key. */
class FakeLayoutBoard : IxlalinTransport {
    override val connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    override val attachedBoard = MutableStateFlow<Int?>(ADDRESS)
    override val nodes = MutableStateFlow(listOf(ADDRESS))
    override val telemetry = MutableStateFlow(mapOf(ADDRESS to telemetryOf(ChipTag.F130C8)))
    override val frameStats = MutableStateFlow(emptyMap<Int, FrameStats>())

    /**
     * Backs reads, writes and unstores; a key missing here reads as its field's default with
     * isDefault set.
     */
    val store = mutableMapOf<Key, Value>()

    /** Answers that stand in for the store's, once each, by call name and key. */
    val answers = mutableMapOf<Pair<String, Key>, Any>()

    /** While set, every call finds the request slot held. */
    var busy = false

    /** Each write and unstore, as "name field.index". */
    val calls = mutableListOf<String>()

    /**
     * A scripted answer is removed on first use and skips the store lambda, so a scripted write
     * leaves store unchanged but is still logged in calls; while busy is set nothing is logged at
     * all.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(name: String, key: Key, store: () -> T): T {
        if (busy) return Busy as T
        if (name != "read") calls += "$name ${key.fieldId}.${key.index}"
        return answers.remove(name to key) as T? ?: store()
    }

    override suspend fun readConfig(key: Key, node: Int) = answer("read", key) {
        // Fields.ALL.getValue throws for a field id the table lacks.
        store[key]?.let { ReadValue(it) } ?: ReadValue(Fields.ALL.getValue(key.fieldId).default, isDefault = true)
    }

    override suspend fun writeConfig(key: Key, value: Value, node: Int) =
        answer("write", key) { store[key] = value; WriteVerified(value) }

    override suspend fun unstoreConfig(key: Key, value: Value, node: Int) =
        answer("unstore", key) { store -= key; WriteVerified(value) }

    override fun connect() {}
    override fun disconnect() {}
    override fun setTickSource(source: (() -> List<NodeTick>)?) {}
    /**
     * These members throw, so any layout path that reached them would fail its test.
     */
    override suspend fun rewalk(probe: List<Int>) = error("not used")
    override suspend fun identify(node: Int) = error("not used")
    override suspend fun readStatus(node: Int) = error("not used")
    override suspend fun readTune(key: Key, node: Int) = error("not used")
    override suspend fun writeTune(key: Key, value: Int, node: Int) = error("not used")

    companion object {
        const val ADDRESS = 0x21

        fun telemetryOf(chip: ChipTag, bootTag: Int = 1) = TelemetryUi(
            CyclicState(0, 0, 0, 0, 2, 0, 0, 0, 0, CyclicObs(0, 0, 0, bootTag, chip, 0), 0, 0),
        )
    }
}
