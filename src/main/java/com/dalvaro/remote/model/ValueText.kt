package com.dalvaro.remote.model

import com.ixlalin.protocol.store.Value

/** The most bytes of text one config write carries. */
const val STR_MAX_BYTES = 57

/** A value as the screens write it: numbers in decimal, text as it is. */
fun display(value: Value): String = when (value) {
    is Value.Str -> value.v
    else -> value.asLong()?.toString() ?: value.toString()
}

/** Whether [value] goes to the board in one write: text up to [STR_MAX_BYTES] bytes. */
fun fitsOneWrite(value: Value): Boolean = value !is Value.Str || value.v.encodeToByteArray().size <= STR_MAX_BYTES
