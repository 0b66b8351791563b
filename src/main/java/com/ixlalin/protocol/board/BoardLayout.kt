package com.ixlalin.protocol.board

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.checks.Periph
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.NO_PORT
import com.ixlalin.protocol.store.Scope
import com.ixlalin.protocol.store.Value

/** Minimum dead-time (DTG) value. */
const val DEAD_TIME_MIN_DTG = 18

/**
 * A board's layout: the fields the layout checks read, how stored values resolve to
 * [BoardFields], and where two layouts differ.
 */
object Layout {
    /**
     * Every layout field, in [Checks.GROUPS] order: each group's pins, then its instance, remap,
     * switch and peripheral bytes, and after a motor's gate timer its dead time. A per-motor
     * field (the wheel band) carries its motor, which is its index.
     */
    val SLOTS: List<LayoutSlot> = Checks.GROUPS.flatMap { g ->
        val bytes = listOfNotNull(g.instance?.first, g.remap, g.switch, g.via)
        // The dead-time floor binds with the gates, so the dead time sits with the gate timer.
        val deadTime = g.instance?.takeIf { it.second == Periph.TIMER }
            ?.let { listOf(Fields.MOTOR_DEAD_TIME.key(g.pins.first().first.index)) }.orEmpty()
        g.pins.map { it.first.key } + bytes + deadTime
    }.distinct().map { key ->
        val def = defOf(key)
        LayoutSlot(def, key.index, key.index.takeIf { def.scope == Scope.WHEEL })
    }

    private fun defOf(key: Key): FieldDef =
        Fields.ALL[key.fieldId] ?: Fields.INDEXED.getValue(key.fieldId).at(key.index)

    /**
     * The layout held in stored [values]: the values at [SLOTS] keys, with absent pins
     * (port [NO_PORT]) left out. Null when a value is not of its slot's type, since such a
     * layout cannot be checked or shown.
     */
    fun fieldsFrom(values: Map<Key, Value>): BoardFields? {
        val out = mutableMapOf<Key, Value>()
        for (slot in SLOTS) {
            val v = values[slot.key] ?: continue
            if (v.kind() != slot.def.type) return null
            if (!absent(v)) out[slot.key] = v
        }
        return BoardFields(out)
    }

    private fun absent(v: Value): Boolean = when (v) {
        is Value.Pin -> v.port == NO_PORT
        is Value.PinAf -> v.port == NO_PORT
        is Value.PinAdc -> v.port == NO_PORT
        else -> false
    }

    /** The slots whose value differs between [stored] and [staged], in [SLOTS] order. */
    fun delta(stored: BoardFields, staged: BoardFields): List<LayoutSlot> =
        SLOTS.filter { it.of(stored) != it.of(staged) }
}
