package com.dalvaro.remote

import com.dalvaro.remote.ble.ScanCandidate
import com.dalvaro.remote.ble.ScanList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Merges each scanned candidate into the list of boards seen. */
private fun findBoardsCollector(model: MainViewModel): FlowCollector<ScanCandidate> =
    FlowCollector { candidate ->
        model.boardsSeen.update { seen -> ScanList.merge(seen, candidate) }
    }
