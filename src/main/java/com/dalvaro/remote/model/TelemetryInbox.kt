/*
 * Keeps the latest decoded cyclic state and frame statistics for each board address, and publishes
 * both as read-only StateFlows. Each cyclic call stamps the board's heard time, folds the new
 * state into its TelemetryUi and then updates its frame count and longest gap. expire drops boards
 * that have been quiet for at least quietMs, and clear resets every map.
 */
package com.dalvaro.remote.model

import com.ixlalin.protocol.linkctl.CyclicState
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decoded telemetry keyed by the board's address; a board not heard for
 * [quietMs] drops out of the roster.
 */
class TelemetryInbox(private val quietMs: Long = QUIET_MS) {
    private val heardAtMs = mutableMapOf<Int, Long>()
    private val lastFrameMs = mutableMapOf<Int, Long>()
    private val _boards = MutableStateFlow<Map<Int, TelemetryUi>>(emptyMap())
    private val _frameStats = MutableStateFlow<Map<Int, FrameStats>>(emptyMap())

    val boards: StateFlow<Map<Int, TelemetryUi>> = _boards.asStateFlow()

    /** Frames seen and the longest inter-frame gap, per board. */
    val frameStats: StateFlow<Map<Int, FrameStats>> = _frameStats.asStateFlow()

    fun cyclic(src: Int, state: CyclicState, nowMs: Long) {
        update(src, nowMs) { it.merge(state) }
        val prev = lastFrameMs[src]
        // A board's first frame counts as a gap of 0. Frames at 1000, 1020 and 1100 ms give gaps
        // of 0, 20 and 80, so the longest is 80.
        val gap = if (prev == null) 0L else nowMs - prev
        lastFrameMs[src] = nowMs
        val s = _frameStats.value[src] ?: FrameStats(0, 0L)
        _frameStats.value = _frameStats.value + (src to FrameStats(s.frames + 1, max(s.longestGapMs, gap)))
    }

    /** A board that stopped arriving leaves the roster. */
    fun expire(nowMs: Long) {
        // The check is inclusive. With quietMs 1200, a board last heard at 1000 leaves at nowMs
        // 2200.
        val gone = heardAtMs.filterValues { nowMs - it >= quietMs }.keys
        if (gone.isEmpty()) return
        heardAtMs.keys.removeAll(gone)
        _boards.value = _boards.value - gone
    }

    fun clear() {
        heardAtMs.clear()
        lastFrameMs.clear()
        _boards.value = emptyMap()
        _frameStats.value = emptyMap()
    }

    private fun update(src: Int, nowMs: Long, fold: (TelemetryUi) -> TelemetryUi) {
        heardAtMs[src] = nowMs
        // A board with no entry starts from an empty TelemetryUi. Each update publishes a new map
        // rather than changing the old one.
        _boards.value = _boards.value + (src to fold(_boards.value[src] ?: TelemetryUi()))
    }

    companion object { const val QUIET_MS = 1200L }
}
