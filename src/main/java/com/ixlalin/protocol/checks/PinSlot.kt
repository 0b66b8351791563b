package com.ixlalin.protocol.checks

import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Key

/** A pin field's identity inside the store: its definition and the index it sits at. */
data class PinSlot(
    val def: FieldDef,
    val index: Int,
) {
    /** The key this slot is known by. */
    val key: Key get() = def.key(index)
}
