/*
 * STAND-IN, not part of the app: the boards are a device these machines lack. This plays one over
 * Nordic's mock BLE engine so the app's own scanning, connecting and protocol code runs here: a
 * GATT server with the transport's service and characteristics, advertised under
 * LinkConfig.DEFAULT_DEVICE_NAME, speaking stream frames and fragments with the project's own
 * codec classes (StandInWire.kt). What the boards do is in StandInBus.kt.
 */
package com.dalvaro.remote.standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.dalvaro.remote.ble.BleIxlalinTransport
import com.dalvaro.remote.ble.LinkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import no.nordicsemi.android.kotlin.ble.core.ClientDevice
import no.nordicsemi.android.kotlin.ble.core.MockServerDevice
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingConfig
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingSettings
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConsts
import no.nordicsemi.android.kotlin.ble.core.data.BleGattPhy
import no.nordicsemi.android.kotlin.ble.core.data.BondState
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.PhyOption
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.wrapper.IBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattDescriptor
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattService
import no.nordicsemi.android.kotlin.ble.mock.MockEngine
import no.nordicsemi.android.kotlin.ble.server.api.GattServerAPI
import no.nordicsemi.android.kotlin.ble.server.api.ServerGattEvent

/** The stand-in board: [start] registers and advertises it, [stop] takes it away again. */
class StandInBoard : GattServerAPI {
    val device = MockServerDevice(LinkConfig.DEFAULT_DEVICE_NAME, ADDRESS, BondState.NONE)
    private val wire = StandInWire { bytes ->
        client?.let { notifyCharacteristicChanged(it, notify, false, DataByteArray(bytes)) }
    }
    val bus: StandInBus get() = wire.bus

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var client: ClientDevice? = null

    private val notify = MockBluetoothGattCharacteristic(
        BleIxlalinTransport.NOTIFY_UUID,
        BluetoothGattCharacteristic.PERMISSION_READ,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        DataByteArray(ByteArray(0)),
    ).also {
        it.addDescriptor(
            MockBluetoothGattDescriptor(
                BleGattConsts.NOTIFICATION_DESCRIPTOR,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
                it,
                DataByteArray(ByteArray(0)),
            ),
        )
    }
    private val write = MockBluetoothGattCharacteristic(
        BleIxlalinTransport.WRITE_UUID,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        DataByteArray(ByteArray(0)),
    )

    private val _event = MutableSharedFlow<ServerGattEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<ServerGattEvent> = _event

    fun start(): StandInBoard {
        val service = MockBluetoothGattService(
            BleIxlalinTransport.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
            listOf(notify, write),
        )
        MockEngine.registerServer(this, device, listOf(service))
        MockEngine.advertiseServer(
            device,
            BleAdvertisingConfig(settings = BleAdvertisingSettings(deviceName = LinkConfig.DEFAULT_DEVICE_NAME)),
        )
        scope.launch {
            while (isActive) {
                delay(StandInBus.CYCLIC_MS)
                synchronized(this@StandInBoard) { if (client != null) bus.step() }
            }
        }
        return this
    }

    /** Drops the link from the board's side, as a board that lost power would. */
    fun drop() {
        client?.let { cancelConnection(it) }
    }

    fun stop() {
        scope.cancel()
        MockEngine.stopAdvertising(device)
        MockEngine.unregisterServer(device)
    }

    override fun onEvent(event: ServerGattEvent) {
        _event.tryEmit(event)
        synchronized(this) {
            when (event) {
                is ServerGattEvent.ClientConnectionStateChanged -> when (event.newState) {
                    GattConnectionState.STATE_CONNECTED -> {
                        client = event.device
                        // Answered a moment later, as a radio would: the client starts listening
                        // for its connection only once the engine has handed the request on.
                        scope.launch {
                            delay(CONNECT_MS)
                            MockEngine.connect(event.device)
                        }
                    }
                    GattConnectionState.STATE_DISCONNECTED -> {
                        client = null
                        wire.reset()
                    }
                    else -> Unit
                }
                is ServerGattEvent.DescriptorWriteRequest ->
                    sendResponse(event.device, event.requestId, 0, event.offset, event.value)
                is ServerGattEvent.CharacteristicWriteRequest -> {
                    if (event.responseNeeded) sendResponse(event.device, event.requestId, 0, event.offset, event.value)
                    wire.feed(event.value.value)
                }
                else -> Unit
            }
        }
    }

    override fun sendResponse(device: ClientDevice, requestId: Int, status: Int, offset: Int, value: DataByteArray?) =
        MockEngine.sendResponse(device, requestId, status, offset, value)

    override fun notifyCharacteristicChanged(
        device: ClientDevice,
        characteristic: IBluetoothGattCharacteristic,
        confirm: Boolean,
        value: DataByteArray,
    ) = MockEngine.notifyCharacteristicChanged(device, characteristic, confirm, value)

    override fun close() = MockEngine.unregisterServer(device)

    override fun cancelConnection(device: ClientDevice) = MockEngine.cancelConnection(this.device, device)

    /**
     * autoConnect is ignored here and the mock engine connects at once, whereas Android's
     * BluetoothGattServer.connect uses it to choose between connecting directly and connecting
     * when the device comes into range.
     */
    override fun connect(device: ClientDevice, autoConnect: Boolean) {
        MockEngine.connect(device)
    }

    override fun readPhy(device: ClientDevice) = MockEngine.readPhy(device)

    override fun requestPhy(device: ClientDevice, txPhy: BleGattPhy, rxPhy: BleGattPhy, phyOption: PhyOption) =
        MockEngine.requestPhy(device, txPhy, rxPhy, phyOption)

    companion object {
        const val ADDRESS = "5A:1E:00:00:00:01"
        const val CONNECT_MS = 50L
    }
}
