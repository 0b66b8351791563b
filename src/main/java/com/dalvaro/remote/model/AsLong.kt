package com.dalvaro.remote.model

import com.ixlalin.protocol.store.Value

/** The value as a number: integers widen, a Bool reads 1 or 0; pins, text and blobs give null. */
fun Value.asLong(): Long? = when (this) {
    is Value.U8 -> v.toLong()
    is Value.U16 -> v.toLong()
    is Value.U32 -> v
    is Value.I16 -> v.toLong()
    is Value.I32 -> v.toLong()
    is Value.Bool -> if (v) 1L else 0L
    else -> null
}
