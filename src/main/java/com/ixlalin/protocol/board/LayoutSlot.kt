/*
 * Wraps a field definition and index as a slot, deriving its store key and whether it holds a pin,
 * and reads its value from a BoardFields.
 */
package com.ixlalin.protocol.board

import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Type
import com.ixlalin.protocol.store.Value

/**
 * A resolved board slot: the field, its index, and its optional motor.
 */
class LayoutSlot(val def: FieldDef, val index: Int, val motor: Int?) {
    val key: Key get() = def.key(index)
    val isPin: Boolean get() = def.type in PIN_TYPES
    /**
     * Null when the slot is unset, including pins that fieldsFrom dropped as absent.
     */
    fun of(fields: BoardFields): Value? = fields.values[key]

    override fun toString(): String = "LayoutSlot(${def.id}/$index)"

    private companion object {
        val PIN_TYPES = setOf(Type.Pin, Type.PinAf, Type.PinAdc)
    }
}
