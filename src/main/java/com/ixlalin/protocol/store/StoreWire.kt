package com.ixlalin.protocol.store

/** The erased-entry tag. */
const val ERASED_TAG = 0

/**
 * The value block: the [Type.tag] byte, then the value, little-endian.
 *
 * - U8, Bool (0 or 1): 1 byte; U16, I16: 2 bytes; U32, I32: 4 bytes.
 * - Str: a length byte, then that many bytes of UTF-8 (at most 255).
 * - Pin: port, pin; PinAf: port, pin, af; PinAdc: port, pin, adc channel (1 byte each).
 * - [ERASED_TAG] alone, with no value bytes, stands for an erased entry (a config unstore).
 */
fun Value.encode(): ByteArray {
    val body = when (this) {
        is Value.U8 -> le(v.toLong(), 1)
        is Value.U16 -> le(v.toLong(), 2)
        is Value.U32 -> le(v, 4)
        is Value.I16 -> le(v.toLong(), 2)
        is Value.I32 -> le(v.toLong(), 4)
        is Value.Bool -> byteArrayOf(if (v) 1 else 0)
        is Value.Str -> v.toByteArray(Charsets.UTF_8).let {
            require(it.size <= 0xFF) { "a Str is at most 255 bytes, got ${it.size}" }
            byteArrayOf(it.size.toByte()) + it
        }
        is Value.Pin -> byteArrayOf(port.toByte(), pin.toByte())
        is Value.PinAf -> byteArrayOf(port.toByte(), pin.toByte(), af.toByte())
        is Value.PinAdc -> byteArrayOf(port.toByte(), pin.toByte(), adc.toByte())
    }
    return byteArrayOf(kind().tag.toByte()) + body
}

/**
 * Decodes a whole value block. Null for an empty block, the erased tag, a tag with no [Value]
 * variant (U64, I64, Blob, unknown), or a length that is not exactly the tag's.
 */
fun decodeValue(block: ByteArray): Value? {
    if (block.isEmpty()) return null
    val type = Type.fromTag(block[0].toInt() and 0xFF) ?: return null
    val n = block.size - 1
    fun u(at: Int, len: Int): Long {
        var x = 0L
        for (i in len - 1 downTo 0) x = (x shl 8) or (block[1 + at + i].toLong() and 0xFF)
        return x
    }
    fun b(at: Int): Int = block[1 + at].toInt() and 0xFF
    return when (type) {
        Type.U8 -> if (n == 1) Value.U8(b(0)) else null
        Type.U16 -> if (n == 2) Value.U16(u(0, 2).toInt()) else null
        Type.U32 -> if (n == 4) Value.U32(u(0, 4)) else null
        Type.I16 -> if (n == 2) Value.I16(u(0, 2).toShort().toInt()) else null
        Type.I32 -> if (n == 4) Value.I32(u(0, 4).toInt()) else null
        // Only 0 and 1 are booleans.
        Type.Bool -> if (n == 1 && b(0) <= 1) Value.Bool(b(0) == 1) else null
        Type.Str -> if (n >= 1 && b(0) == n - 1) Value.Str(String(block, 2, n - 1, Charsets.UTF_8)) else null
        Type.Pin -> if (n == 2) Value.Pin(b(0), b(1)) else null
        Type.PinAf -> if (n == 3) Value.PinAf(b(0), b(1), b(2)) else null
        Type.PinAdc -> if (n == 3) Value.PinAdc(b(0), b(1), b(2)) else null
        Type.U64, Type.I64, Type.Blob -> null
    }
}

private fun le(v: Long, len: Int): ByteArray = ByteArray(len) { (v ushr (8 * it)).toByte() }
