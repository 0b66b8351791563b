package com.dalvaro.remote

import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.model.NodeInfo

/**
 * Everything the tune screen shows, as an immutable snapshot: new values arrive as a new snapshot.
 */
data class TuneState(
    /** The address of the board being tuned. Null until the operator binds the tab. */
    val target: Int? = null,
    /** The motor boards that can be tuned. */
    val motors: List<NodeInfo> = emptyList(),
    /**
     * Per-board working state, not only the selected one, so switching the target does not discard an
     * unsaved edit on another board.
     */
    val boards: Map<Int, BoardGains> = emptyMap(),
    val reading: Boolean = false,
    val writing: Boolean = false,
    /** The latest outcome to show the operator, if any. */
    val notice: TuneNotice? = null,
) {
    /** True while a read or a write is in progress. */
    val busy: Boolean get() = reading || writing

    /** The address of the target board. */
    val address: Int? get() = target

    /** The selected board's slice. A board never read gets the empty one, not the last selection's. */
    val gains: BoardGains
        get() = target?.let { boards[it] } ?: BoardGains()

    /** A write may start only with a target, fresh gains and nothing else in progress. */
    val writable: Boolean get() = address != null && !gains.stale && !busy

    /** The sliders can be edited once a target is bound and its gains are fresh. */
    val tunable: Boolean get() = address != null && !gains.stale

    /** The gain keys, in row order. */
    val keys: List<Key> get() = GAIN_KEYS

    /** The reference keys, one per reference default. */
    val referenceKeys: List<Key> get() = REFERENCE_KEYS

    /** The gain keys followed by the reference keys. */
    val liveKeys: List<Key> get() = LIVE_KEYS

    /** The live keys whose staged value has not been saved. */
    val unsavedKeys: List<Key>
        get() = liveKeys.filter { gains.unsaved(it) }

    /** Whether the first staged reference value is zero; null when it is not staged. */
    val stickDead: Boolean? get() = gains.staged[referenceKeys[0]]?.let { it == 0 }

    /** A bound the board will hold to, for the slider's limits. Null means leave the field unbounded. */
    fun bound(key: Key): Int? = gains.bounds[key]

    /**
     * Built once and shared by every snapshot, so the key getters hand back the same lists however
     * often the state is copied.
     */
    private companion object {
        // Gain rows live in table 39, reference rows in table 41.
        val GAIN_KEYS: List<Key> = (0 until Gains.COUNT).map { Gains.key(Gains.CONTROL_SF_GAINS, it) }

        /**
         * One key per entry of Gains.REFERENCE_DEFAULT, so the count follows that list. stickDead
         * reads index 0, so it needs at least one entry or it throws.
         */
        val REFERENCE_KEYS: List<Key> =
            Gains.REFERENCE_DEFAULT.indices.map { Gains.key(Gains.CONTROL_REFERENCE, it) }

        /**
         * Gain keys come first, then reference keys. unsavedKeys keeps this order, so the operator
         * sees pending edits in row order.
         */
        val LIVE_KEYS: List<Key> = (GAIN_KEYS + REFERENCE_KEYS)
    }
}
