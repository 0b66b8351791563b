package com.dalvaro.remote.model

import androidx.annotation.StringRes
import com.ixlalin.protocol.store.Effect
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Scope
import com.ixlalin.protocol.store.Type
import com.ixlalin.protocol.store.Value

/**
 * One row of the Setup screen: a stored [key] of schema [def], how it is edited and what it says
 * about itself. Rows are compared by identity.
 */
class SetupField(
    val key: Key,
    @StringRes val label: Int,
    val def: FieldDef,
    val editor: Editor,
    val group: SetupGroup,
    @StringRes val note: Int? = null,
    val noteArgs: List<String> = emptyList(),
    /** The motor of a per-motor row; null for a row of the whole board. */
    val motor: Int? = null,
    val advanced: Boolean = false,
    val showDefault: Boolean = editor is Editor.Range,
) {
    /** When a write takes effect; null for a row that is never written. */
    val takesEffect: Effect? get() = def.effect.takeIf { editor != Editor.ReadOnly }

    /** A machine row holds one value for the whole machine, written to every motor controller. */
    val machine: Boolean get() = def.scope == Scope.MACHINE

    /** The typed [text] as a value of this row's type, or null when it isn't one. */
    fun parse(text: String): Value? {
        val t = text.trim()
        return when (def.type) {
            Type.U8 -> t.toIntOrNull()?.takeIf { it in 0..0xFF }?.let { Value.U8(it) }
            Type.U16 -> t.toIntOrNull()?.takeIf { it in 0..0xFFFF }?.let { Value.U16(it) }
            Type.U32 -> t.toLongOrNull()?.takeIf { it in 0..0xFFFF_FFFFL }?.let { Value.U32(it) }
            Type.I16 -> t.toIntOrNull()?.takeIf { it in Short.MIN_VALUE..Short.MAX_VALUE }?.let { Value.I16(it) }
            Type.I32 -> t.toIntOrNull()?.let { Value.I32(it) }
            Type.Bool -> when (t) { "0" -> Value.Bool(false); "1" -> Value.Bool(true); else -> null }
            Type.Str -> Value.Str(text).takeIf(::fitsOneWrite)
            else -> null
        }
    }

    /** Whether [value] is one this row's editor may write. */
    fun accepts(value: Value): Boolean {
        if (value.kind() != def.type) return false
        val n = value.asLong()
        return when (editor) {
            is Editor.Range -> n != null && editor.accepts(n)
            is Editor.Flow -> n != null && n in editor.range
            is Editor.Chips -> editor.choices.any { it.value.toLong() == n }
            Editor.Generic -> fitsOneWrite(value)
            Editor.ReadOnly -> false
        }
    }
}
