/*
 * Connects to one bridge board over BLE and serves the bus through it. connect launches run, which
 * scans, connects in a child link scope, finds the service's two characteristics, feeds
 * notifications into an L3Session, attaches, walks the bus, creates the clients and then loops
 * sending ticks. Every failure and every disconnect ends in close, which releases the link and
 * resets the published flows. connect, disconnect, dropped and close all hold the transport's
 * lock. The request methods go through the current clients and answer TimedOut while there are
 * none.
 */
package com.dalvaro.remote.ble

import android.content.Context
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.TelemetryInbox
import com.dalvaro.remote.model.TelemetryUi
import com.ixlalin.protocol.config.ConfigClient
import com.ixlalin.protocol.config.ConfigExchange
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.ConfigWriteResult
import com.ixlalin.protocol.config.IdentifyResult
import com.ixlalin.protocol.config.NodeClient
import com.ixlalin.protocol.config.StatusReadResult
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.TuneClient
import com.ixlalin.protocol.config.TuneReadResult
import com.ixlalin.protocol.config.TuneWriteResult
import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.linkctl.OP_CYCLIC_STATE
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.data.BleWriteType
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner

/**
 * [IxlalinTransport] over Nordic's BLE client: scans for the target [settings] name (a pinned
 * address or a device name), connects, subscribes to the board's [NOTIFY_UUID] characteristic,
 * writes to [WRITE_UUID], and runs an [L3Session] over the two.
 */
class BleIxlalinTransport(
    private val context: Context,
    private val settings: LinkSettings,
) : IxlalinTransport {
    // A link torn down mid-operation fails its own coroutines (the library's notification teardown
    // throws once the device is gone); connectionState already tells of it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })
    /**
     * Per-board telemetry; each call here that changes it holds its lock, since packet dispatch,
     * the send loop and close reach it from different coroutines.
     */
    private val inbox = TelemetryInbox()

    /**
     * run moves this through SCANNING, CONNECTING, ATTACHING and CONNECTED; only close sets the
     * ending states.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Set only once the walk has run and the clients exist, so a collector that sees a board can
     * send requests at once; close resets it to null.
     */
    private val _attachedBoard = MutableStateFlow<Int?>(null)
    override val attachedBoard: StateFlow<Int?> = _attachedBoard.asStateFlow()

    /**
     * Replaced only when a walk finds boards; a failed rewalk leaves the last list.
     */
    private val _nodes = MutableStateFlow<List<Int>>(emptyList())
    override val nodes: StateFlow<List<Int>> = _nodes.asStateFlow()

    override val telemetry: StateFlow<Map<Int, TelemetryUi>> = inbox.boards
    override val frameStats: StateFlow<Map<Int, FrameStats>> = inbox.frameStats

    /**
     * Written from callers' threads and read by the send loop on the default dispatcher; while
     * null, nothing is sent.
     */
    @Volatile
    private var tickSource: (() -> List<NodeTick>)? = null

    /**
     * Volatile because rewalk reads it without the transport's lock.
     */
    @Volatile
    private var session: L3Session? = null
    /**
     * The coroutine running run; it is checked and replaced only under the lock.
     */
    private var link: Job? = null
    private var linkScope: CoroutineScope? = null
    private var gatt: ClientBleGatt? = null

    /** One client per attached session, all sharing the session's exchange. */
    private var clients: Clients? = null

    /**
     * Built only after attach and the first walk, so a request can never reach a session that is
     * still attaching.
     */
    private class Clients(exchange: ConfigExchange) {
        val config = ConfigClient(exchange)
        val node = NodeClient(exchange)
        val tune = TuneClient(exchange)
    }

    @Synchronized
    override fun connect() {
        // A second connect while a link runs is ignored; a finished or cancelled link is replaced.
        if (link?.isActive == true) return
        link = scope.launch { run() }
    }

    @Synchronized
    override fun disconnect() {
        // Cancelling first stops run before close tears down; close takes the same lock again,
        // which is allowed because the lock is reentrant.
        link?.cancel()
        link = null
        close(ConnectionState.DISCONNECTED)
    }

    override fun setTickSource(source: (() -> List<NodeTick>)?) {
        tickSource = source
    }

    /**
     * Each missing piece returns through close with ERROR, or with ATTACH_FAILED when the attach
     * does not succeed.
     */
    private suspend fun run() {
        try {
            _connectionState.value = ConnectionState.SCANNING
            val matcher = FindDeviceMatcher(settings.target())
            // first stops collecting the scan once a candidate matches the target.
            val result = BleScanner(context).scan().first { matcher.matches(it) }

            _connectionState.value = ConnectionState.CONNECTING
            // A child of the link's job, so cancelling link also cancels the GATT work and both
            // collectors; close cancels just this scope.
            val linkScope = CoroutineScope(scope.coroutineContext + Job(currentCoroutineContext()[Job]))
            this.linkScope = linkScope
            // Assigned before the isConnected check so that close can disconnect a half-open
            // client.
            val gatt = ClientBleGatt.connect(context, result.device, linkScope).also { gatt = it }
            if (!gatt.isConnected) return close(ConnectionState.ERROR)
            // The collector passes its own gatt, so a late disconnect from a replaced link is
            // ignored in dropped.
            gatt.connectionState.onEach { if (DisconnectedState.test(it)) dropped(gatt) }.launchIn(linkScope)
            val service = ServiceDiscovery(gatt)(linkScope).findService(SERVICE_UUID)
                ?: return close(ConnectionState.ERROR)
            val tx = service.findCharacteristic(WRITE_UUID) ?: return close(ConnectionState.ERROR)
            val rx = service.findCharacteristic(NOTIFY_UUID) ?: return close(ConnectionState.ERROR)

            val session = L3Session(
                write = { tx.write(DataByteArray(it), BleWriteType.NO_RESPONSE) },
                onPacket = PacketDispatch(this),
                clock = SessionClock,
            )
            this.session = session
            // Every notification goes to the session; the collector lives in linkScope and stops
            // with it.
            rx.getNotifications().onEach { session.receive(it.value) }.launchIn(linkScope)

            _connectionState.value = ConnectionState.ATTACHING
            // Any outcome other than Attached closes with ATTACH_FAILED.
            val attached = session.attach() as? AttachOutcome.Attached
                ?: return close(ConnectionState.ATTACH_FAILED)
            // The walk runs before anyone sees the board, so no request holds the slot meanwhile.
            rewalk(listOf(attached.attachment.boardAddr))
            // A null exchange throws here; the catch below then closes with ERROR.
            clients = Clients(session.exchange!!)
            // Published after the clients exist, so a model reacting to the board finds its
            // requests working.
            _attachedBoard.value = attached.attachment.boardAddr
            _connectionState.value = ConnectionState.CONNECTED
            // Never returns; run ends only by cancellation or an exception.
            sendLoop(session, attached.attachment.guestAddr)
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation is not reported as ERROR.
            throw e
        } catch (_: Exception) {
            // A link that was dropped or closed meanwhile already has its state.
            if (currentCoroutineContext().isActive) close(ConnectionState.ERROR)
        }
    }

    /** Every [LinkConfig.SEND_INTERVAL_MS]: the ticks' PDUs out, silent boards expired. */
    private suspend fun sendLoop(session: L3Session, guestAddr: Int) {
        // The wait comes first, so the first ticks go out one interval after CONNECTED.
        while (true) {
            delay(LinkConfig.SEND_INTERVAL_MS)
            // Each tick builds its PDUs for the guest address and every one is sent in order.
            tickSource?.invoke()?.forEach { tick -> tick.pdus(guestAddr).forEach { session.sendPacket(it) } }
            // Expiry runs every interval even when there is no tick source, so a silent board
            // still drops out.
            synchronized(inbox) { inbox.expire(MonotonicClock()) }
        }
    }

    /**
     * Called from the GATT state collector when the device reports a disconnect.
     */
    @Synchronized
    private fun dropped(from: ClientBleGatt) {
        // A link this transport closed itself is no longer [gatt].
        if (gatt !== from) return
        // Cancelling link stops the send loop; a drop is reported as DISCONNECTED, not ERROR.
        link?.cancel()
        close(ConnectionState.DISCONNECTED)
    }

    /**
     * Used on every path that ends a link; it runs safely with nothing open because each resource
     * is null-checked or reset.
     */
    @Synchronized
    private fun close(state: ConnectionState) {
        // Cancelling the link scope first stops the notification and state collectors before the
        // session and GATT client are released.
        linkScope?.cancel()
        linkScope = null
        session?.close()
        session = null
        clients = null
        // Disconnects first and then closes, which releases the GATT client.
        gatt?.let { it.disconnect(); it.close() }
        gatt = null
        _attachedBoard.value = null
        _nodes.value = emptyList()
        synchronized(inbox) { inbox.clear() }
        // Set last, so by the time collectors see the new state every resource is released and the
        // other flows are reset.
        _connectionState.value = state
    }

    /** Packets that answer no request: cyclic state becomes telemetry. */
    internal fun dispatchPacket(packet: ByteArray) {
        // Packets that do not decode are dropped without notice; any opcode other than cyclic
        // state is ignored.
        val pdu = Pdu.decodeOrNull(packet) ?: return
        if (pdu.opcode != OP_CYCLIC_STATE) return
        val state = CyclicState.decode(pdu.payload) ?: return
        // Keyed by the sender's bus address and stamped with the monotonic time, which expire
        // later compares against.
        synchronized(inbox) { inbox.cyclic(pdu.src, state, MonotonicClock()) }
    }

    /**
     * With no session it answers Failed without walking.
     */
    override suspend fun rewalk(probe: List<Int>): DiscoverOutcome {
        val session = session ?: return DiscoverOutcome.Failed
        return RewalkFoundAction(session, probe)().also {
            if (it is DiscoverOutcome.Found) _nodes.value = it.walk.boards
        }
    }

    /**
     * With no clients, meaning not attached or already closed, this and every request below answer
     * TimedOut without sending anything.
     */
    override suspend fun readConfig(key: Key, node: Int): ConfigReadResult =
        clients?.config?.read(key, node) ?: TimedOut

    override suspend fun writeConfig(key: Key, value: Value, node: Int): ConfigWriteResult =
        clients?.config?.write(key, value, node) ?: TimedOut

    override suspend fun unstoreConfig(key: Key, value: Value, node: Int): ConfigWriteResult =
        clients?.config?.unstore(key, value, node) ?: TimedOut

    override suspend fun identify(node: Int): IdentifyResult = clients?.node?.identify(node) ?: TimedOut

    override suspend fun readStatus(node: Int): StatusReadResult = clients?.node?.status(node) ?: TimedOut

    override suspend fun readTune(key: Key, node: Int): TuneReadResult = clients?.tune?.read(key, node) ?: TimedOut

    override suspend fun writeTune(key: Key, value: Int, node: Int): TuneWriteResult =
        clients?.tune?.write(key, value, node) ?: TimedOut

    companion object {
        /** The board's link service. */
        val SERVICE_UUID: UUID = UUID.fromString("5a1e0001-7c3b-4d2e-9f61-1c0a8e4b2d70")

        /** Written by the phone: stream frames to the board. */
        val WRITE_UUID: UUID = UUID.fromString("5a1e0002-7c3b-4d2e-9f61-1c0a8e4b2d70")

        /** Notified by the board: stream frames to the phone. */
        val NOTIFY_UUID: UUID = UUID.fromString("5a1e0003-7c3b-4d2e-9f61-1c0a8e4b2d70")
    }
}
