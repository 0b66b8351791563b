package com.ixlalin.protocol.l3

import com.ixlalin.protocol.store.ERASED_TAG
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.ixlalin.protocol.store.decodeValue
import com.ixlalin.protocol.store.encode

/**
 * The body of a ConfigWrite (0x31) and of a tune write ([Walk.OP_TUNE_WRITE], an I16): the key
 * (field id `u8`, index `u8`), then the value block of `StoreWire.kt`. A null [value] is an
 * unstore: the block is [ERASED_TAG] alone. Answered by a [ConfigResp] echoing the value now in
 * force (after an unstore, the default).
 */
data class ConfigWrite(val key: Key, val value: Value?) {
  fun encode(): ByteArray = encodeKey(key) + (value?.encode() ?: byteArrayOf(ERASED_TAG.toByte()))

  companion object {
    /** Null for a body too short for a key and tag, or whose value block does not decode. */
    fun decode(body: ByteArray): ConfigWrite? {
      if (body.size <= KEY_LEN) return null
      val block = body.copyOfRange(KEY_LEN, body.size)
      if (block.size == 1 && block[0].toInt() == ERASED_TAG) return ConfigWrite(decodeKey(body), null)
      return decodeValue(block)?.let { ConfigWrite(decodeKey(body), it) }
    }
  }
}
