package com.ixlalin.protocol.l3

import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.ixlalin.protocol.store.decodeValue as decodeBlock
import com.ixlalin.protocol.store.encode

/**
 * The ConfigResp (0x32) body, the answer to config and tune reads and writes: the [key] it answers
 * (field id `u8`, index `u8`), the [status] (`Walk.CFG_*`), then the value block of `StoreWire.kt`
 * ([value], empty on a refusal). A read answers the stored value (status 0) or the default
 * ([Walk.CFG_DEFAULT]); a write answers the value now stored.
 */
data class ConfigResp(val key: Key, val status: Int, val value: ByteArray = ByteArray(0)) {
  /** The value block, or null when it is absent or does not decode. */
  fun decodeValue(): Value? = decodeBlock(value)

  fun encode(): ByteArray = encodeKey(key) + status.toByte() + value

  /** Compares the value block by content; plain ByteArray equality only checks identity. */
  override fun equals(other: Any?): Boolean =
    other is ConfigResp && key == other.key && status == other.status && value.contentEquals(other.value)

  override fun hashCode(): Int = (key.hashCode() * 31 + status) * 31 + value.contentHashCode()

  companion object {
    /** An answer carrying [value] (none when null). */
    fun of(key: Key, status: Int, value: Value?): ConfigResp = ConfigResp(key, status, value?.encode() ?: ByteArray(0))

    /** Null for a body shorter than the key and status. */
    fun decode(body: ByteArray): ConfigResp? =
      if (body.size < KEY_LEN + 1) null
      else ConfigResp(decodeKey(body), body[KEY_LEN].toInt() and 0xFF, body.copyOfRange(KEY_LEN + 1, body.size))
  }
}
