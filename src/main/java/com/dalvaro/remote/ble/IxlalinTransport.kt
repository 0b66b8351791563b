package com.dalvaro.remote.ble

import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.TelemetryUi
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.ConfigWriteResult
import com.ixlalin.protocol.config.IdentifyResult
import com.ixlalin.protocol.config.StatusReadResult
import com.ixlalin.protocol.config.TuneReadResult
import com.ixlalin.protocol.config.TuneWriteResult
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.flow.StateFlow

/**
 * The link to the boards: one connection to the bridge board, the phone attached to it as a
 * guest, and the bus session over it. Requests carry the bus address of the board they ask.
 */
interface IxlalinTransport {
    val connectionState: StateFlow<ConnectionState>

    /** The board the phone attached through; null while not attached. */
    val attachedBoard: StateFlow<Int?>

    /** The boards the last walk found. */
    val nodes: StateFlow<List<Int>>

    /** Live telemetry keyed by bus address; a silent board drops out. */
    val telemetry: StateFlow<Map<Int, TelemetryUi>>

    /** Frame counts keyed by bus address. */
    val frameStats: StateFlow<Map<Int, FrameStats>>

    /** Scans for the target the settings name, connects, attaches and walks the bus. */
    fun connect()

    fun disconnect()

    /** While connected, asked every [LinkConfig.SEND_INTERVAL_MS] for the ticks to send. */
    fun setTickSource(source: (() -> List<NodeTick>)?)

    /** Walks the bus again from the given boards. */
    suspend fun rewalk(probe: List<Int>): DiscoverOutcome

    suspend fun readConfig(key: Key, node: Int): ConfigReadResult

    suspend fun writeConfig(key: Key, value: Value, node: Int): ConfigWriteResult

    /** Erases a stored value; [value] is the default the board is expected to echo. */
    suspend fun unstoreConfig(key: Key, value: Value, node: Int): ConfigWriteResult

    suspend fun identify(node: Int): IdentifyResult

    suspend fun readStatus(node: Int): StatusReadResult

    suspend fun readTune(key: Key, node: Int): TuneReadResult

    suspend fun writeTune(key: Key, value: Int, node: Int): TuneWriteResult
}
