package com.dalvaro.remote.ble

import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult

/**
 * Adapts a [BleScanResult] to the BLE-free [ScanCandidate] and defers to
 * [DeviceSelection.matches].
 */
internal class FindDeviceMatcher(private val target: BoardTarget) {

    /**
     * Each scan result is converted before matching, so selection rules never touch BLE types.
     */
    fun matches(result: BleScanResult): Boolean =
        DeviceSelection.matches(result.toCandidate(), target)
}
