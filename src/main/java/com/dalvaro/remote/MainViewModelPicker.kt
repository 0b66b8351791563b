package com.dalvaro.remote

import com.dalvaro.remote.ble.ScanCandidate
import com.dalvaro.remote.ble.SelectedBoard

/**
 * Picker state: the attached board, link status and the boards seen.
 */
private fun picker(
    attached: SelectedBoard?,
    connected: Boolean,
    seen: List<ScanCandidate>,
): MainViewModel.Picker = MainViewModel.Picker(attached, connected, seen)
