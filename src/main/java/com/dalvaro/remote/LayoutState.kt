package com.dalvaro.remote

import com.ixlalin.protocol.board.BoardFields
import com.ixlalin.protocol.board.Layout
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/**
 * The observable state of reading and applying a board layout.
 *
 * [written] holds the keys that were written to the controller; see [awaitingPowerCycle].
 */
data class LayoutState(
    val board: Int? = null,
    val chip: ChipTag? = null,
    val values: Map<Key, Value> = emptyMap(),
    val unread: Set<Key> = emptySet(),
    val staged: BoardFields? = null,
    val reading: Boolean = false,
    val applying: Boolean = false,
    val written: Set<Key> = emptySet(),
    val notice: LayoutNotice? = null,
) {
    /**
     * Reading and applying both count as in flight, so canApply refuses during either.
     */
    val busy: Boolean get() = reading || applying

    /** The chip for [chip]. Null when there is no chip. */
    val part: Chip? get() = chip?.let { Chip.forTag(it) }

    /** The fields resolved from the stored [values]. */
    val stored: BoardFields? get() = Layout.fieldsFrom(values)

    /** The slots where [staged] differs from [stored]; empty when either is missing. */
    val delta: List<LayoutSlot> get() {
        // A missing stored or staged side gives an empty delta. That keeps canApply false and lets
        // awaitingPowerCycle turn true once anything is written.
        val s = stored ?: return emptyList()
        val f = staged ?: return emptyList()
        return Layout.delta(s, f)
    }

    /** Whether an apply may start: a board known, not armed, nothing in flight,
     *  and a change to write. */
    fun canApply(armed: Boolean): Boolean =
        board != null && !armed && !busy && delta.isNotEmpty()

    /**
     * Something was written and the staged fields no longer differ from the stored ones.
     */
    val awaitingPowerCycle: Boolean get() = written.isNotEmpty() && delta.isEmpty()

    /** Whether the staged fields assign a pin slot that belongs to this motor. */
    fun motorHoldsAPin(motor: Int): Boolean {
        // With nothing staged, no motor holds a pin.
        val f = staged ?: return false
        return Layout.SLOTS.any {
            // A slot counts only if it is a pin slot of this motor and the staged fields give it a
            // value.
            it.motor == motor && it.isPin && it.of(f) != null
        }
    }
}
