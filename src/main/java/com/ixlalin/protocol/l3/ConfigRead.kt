package com.ixlalin.protocol.l3

import com.ixlalin.protocol.store.Key

/**
 * The body of a ConfigRead (0x30) and of a tune read ([Walk.OP_TUNE_READ]): the key, as field id
 * `u8` then index `u8`. Answered by a [ConfigResp].
 */
data class ConfigRead(val key: Key) {
  fun encode(): ByteArray = encodeKey(key)

  companion object {
    /** Exactly the two key bytes, else null. */
    fun decode(body: ByteArray): ConfigRead? = if (body.size == KEY_LEN) ConfigRead(decodeKey(body)) else null
  }
}

/** A key on the wire: field id, then index. */
internal const val KEY_LEN = 2

internal fun encodeKey(key: Key): ByteArray = byteArrayOf(key.fieldId.toByte(), key.index.toByte())

internal fun decodeKey(body: ByteArray): Key = Key(body[0].toInt() and 0xFF, body[1].toInt() and 0xFF)
