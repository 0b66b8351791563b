package com.dalvaro.remote.ble

import kotlinx.coroutines.flow.Flow

/**
 * BLE scanner seam.
 */
interface BoardScanner {

    /** Flow of candidate scan results. */
    fun scan(): Flow<ScanCandidate>
}
