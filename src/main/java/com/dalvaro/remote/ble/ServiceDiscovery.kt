/*
 * Wraps a GATT client so callers trigger service discovery by invoking the object, suspending
 * until the discovered services are returned.
 */
package com.dalvaro.remote.ble

import kotlinx.coroutines.CoroutineScope
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattServices

/**
 * Runs `gatt.discoverServices()`.
 */
internal class ServiceDiscovery(private val gatt: ClientBleGatt) {

    suspend operator fun invoke(scope: CoroutineScope): ClientBleGattServices =
        gatt.discoverServices()
}
