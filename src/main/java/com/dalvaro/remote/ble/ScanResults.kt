package com.dalvaro.remote.ble

import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult

/** Converts a Nordic scan result into a BLE-free [ScanCandidate]. */
fun BleScanResult.toCandidate(): ScanCandidate = ScanCandidate(
    address = device.address,
    advertisedName = data?.scanRecord?.deviceName,
    cachedName = device.name,
    rssi = data?.rssi,
)
