/*
 * Fakes the transport with three fixed nodes, a bridge and two motor controllers, each backed by
 * its own key-value store. Reads and writes first take any answer scripted for that node and key,
 * in order. They fall back to the store only when no scripted answer is left. A scripted answer
 * replaces the whole store call, so it neither records a write nor changes the store. Telemetry is
 * set through report, and rewalk only records its probe list.
 */
package com.dalvaro.remote.setup

import com.dalvaro.remote.ble.DiscoverOutcome
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.NodeTick
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.TelemetryUi
import com.ixlalin.protocol.config.Identified
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.StatusEntries
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.l3.Identity
import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.linkctl.CyclicObs
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.flow.MutableStateFlow

/** A transport for the rule tests: a bridge and two motor controllers, each with its own store. */
class FakeBus : IxlalinTransport {
    override val connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    override val attachedBoard = MutableStateFlow<Int?>(BRIDGE)
    override val nodes = MutableStateFlow(listOf(BRIDGE, LEFT, RIGHT))
    override val telemetry = MutableStateFlow(emptyMap<Int, TelemetryUi>())
    override val frameStats = MutableStateFlow(emptyMap<Int, FrameStats>())

    /**
     * Per-node stores; readConfig and writeConfig throw on a node not listed here.
     */
    val stores = mapOf(BRIDGE to mutableMapOf<Key, Value>(), LEFT to mutableMapOf(), RIGHT to mutableMapOf())

    /** Answers that stand in for the store's, in turn, by node and key. */
    val answers = mutableMapOf<Pair<Int, Key>, MutableList<Any>>()

    /** Each write, as "node field.index=value". */
    val writes = mutableListOf<String>()
    /**
     * Each probe list passed to rewalk, in call order.
     */
    val rewalks = mutableListOf<List<Int>>()

    /**
     * Appends to any answers still queued, so several calls can be scripted in turn; reads and
     * writes of the same node and key share one queue.
     */
    fun script(node: Int, key: Key, vararg results: Any) {
        answers.getOrPut(node to key) { mutableListOf() }.addAll(results)
    }

    /** Live telemetry for [node] at this attitude, fault word and boot tag. */
    fun report(node: Int, pitch: Int = 0, roll: Int = 0, fault: Int = 0, bootTag: Int = 1) {
        val obs = CyclicObs(0, 0, 0, bootTag, ChipTag.F103C8, 0)
        // Replaces the node's entry by assigning a new map, so collectors of telemetry see the
        // update.
        telemetry.value += node to TelemetryUi(CyclicState(pitch, roll, 0, 3700, 2, fault, 0, 0, 0, obs, 0, 0))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(node: Int, key: Key, store: () -> T): T =
        answers[node to key]?.removeFirstOrNull() as T? ?: store()

    override suspend fun readConfig(key: Key, node: Int) = answer(node, key) {
        // A key never written reads as its field default, flagged isDefault.
        stores.getValue(node)[key]?.let { ReadValue(it) } ?: ReadValue(default(key), isDefault = true)
    }

    override suspend fun writeConfig(key: Key, value: Value, node: Int) = answer(node, key) {
        // For example, LEFT, field 30, index 0 and U8(v=0) give "21 30.0=U8(v=0)".
        writes += "%02X %d.%d=%s".format(node, key.fieldId, key.index, value)
        stores.getValue(node)[key] = value
        WriteVerified(value)
    }

    override suspend fun identify(node: Int) =
        Identified(Identity(if (node == BRIDGE) 2 else 1, 1, 1, ByteArray(12)))

    override suspend fun readStatus(node: Int) = StatusEntries(emptyList())

    override suspend fun rewalk(probe: List<Int>): DiscoverOutcome {
        rewalks += probe
        // Always fails, so a rewalk never changes nodes here.
        return DiscoverOutcome.Failed
    }

    override fun connect() {}
    override fun disconnect() {}
    override fun setTickSource(source: (() -> List<NodeTick>)?) {}
    override suspend fun unstoreConfig(key: Key, value: Value, node: Int) = error("not used")
    override suspend fun readTune(key: Key, node: Int) = error("not used")
    override suspend fun writeTune(key: Key, value: Int, node: Int) = error("not used")

    companion object {
        const val BRIDGE = 0x10
        const val LEFT = 0x21
        const val RIGHT = 0x22

        fun default(key: Key): Value =
            Fields.ALL[key.fieldId]?.default ?: Fields.INDEXED.getValue(key.fieldId).defaults[key.index]
    }
}
