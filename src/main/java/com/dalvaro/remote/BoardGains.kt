package com.dalvaro.remote

import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Key

/**
 * Per-board gain model: staged and flashed values per [Key], plus the
 * per-index maxima and board-specific [bounds].
 */
data class BoardGains(
    val staged: Map<Key, Int> = emptyMap(),
    val flash: Map<Key, Int> = emptyMap(),
    val stale: Boolean = true,
    val converging: Map<Key, Long> = emptyMap(),
    val maxima: Map<Int, Int> = emptyMap(),
    val bounds: Map<Key, Int> = emptyMap(),
) {
    // Field 41 uses the fixed reference ranges.
    fun min(k: Key): Int = if (k.fieldId == Gains.CONTROL_REFERENCE) Gains.REFERENCE_MINIMA[k.index] else 0
    /**
     * Other fields take the per-index maximum if present, else DEFAULT_MAX, never below 0; a
     * stored maximum of -5 yields 0, and min is 0 for these fields.
     */
    fun max(k: Key): Int = if (k.fieldId == Gains.CONTROL_REFERENCE)
        Gains.REFERENCE_MAXIMA[k.index] else maxOf(maxima[k.index] ?: Gains.DEFAULT_MAX[k.index], 0)
    /** True when both a staged and a flashed value exist for [k] and they differ. */
    fun unsaved(k: Key): Boolean {
        val s = staged[k]
        val f = flash[k]
        return s != null && f != null && f != s
    }
}
