/*
 * Discovers nearby boards over BLE and turns each raw scan result into the app's own ScanCandidate
 * type.
 */
package com.dalvaro.remote.ble

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner

/** BLE discovery backed by Nordic's Kotlin-BLE-Library. */
class BleBoardScanner(
    private val context: Context,
) : BoardScanner {
    /**
     * Each call builds a fresh BleScanner from the stored context, so separate collectors run
     * separate scans.
     */
    override fun scan(): Flow<ScanCandidate> = BleScanner(context).scan().map(BleScanResult::toCandidate)
}
