package com.ixlalin.protocol.board

import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/**
 * The current value of every field, keyed by the slot's [Key].
 */
data class BoardFields(val values: Map<Key, Value> = emptyMap()) {

    /**
     * Setting a slot that already has a value replaces it; removing an absent slot returns an
     * equal copy.
     */
    fun with(slot: LayoutSlot, value: Value): BoardFields = copy(values = values + (slot.key to value))

    fun without(slot: LayoutSlot): BoardFields = copy(values = values - slot.key)
}
