package com.ixlalin.protocol.l3

/**
 * The IDENTITY body: what a board is. 16 bytes.
 *
 * [decode] is strict (the exact 16 bytes); [encode] is total. A `uid` that is not 12 bytes is a
 * caller bug — it throws [IllegalArgumentException].
 */
data class Identity(
  /** [Walk.CLASS_MOTOR] = 1, [Walk.CLASS_BRIDGE] = 2. */
  val nodeClass: Int,
  /** [Walk.MCU_F10X] = 1, [Walk.MCU_F1X0] = 2, [Walk.MCU_ESP32C3] = 3. */
  val mcu: Int,
  /** The firmware version, little-endian `u16` on the wire. */
  val fwVer: Int,
  /** The MCU's UID (12 bytes). */
  val uid: ByteArray,
) {
  init {
    require(uid.size == UID_LEN) { "a uid is 12 bytes, got ${uid.size}" }
  }

  /** The PDU body bytes. */
  fun encode(): ByteArray =
    byteArrayOf(
      nodeClass.toByte(),
      mcu.toByte(),
      (fwVer and 0xFF).toByte(),
      ((fwVer ushr 8) and 0xFF).toByte(),
    ) + uid

  /**
   * Overridden because a data class compares ByteArray by reference; contentEquals compares the
   * uid bytes.
   */
  override fun equals(other: Any?): Boolean =
    other is Identity &&
      nodeClass == other.nodeClass &&
      mcu == other.mcu &&
      fwVer == other.fwVer &&
      uid.contentEquals(other.uid)

  /**
   * Must stay consistent with equals, so the uid is hashed by content, not identity.
   */
  override fun hashCode(): Int {
    var h = nodeClass
    h = 31 * h + mcu
    h = 31 * h + fwVer
    h = 31 * h + uid.contentHashCode()
    return h
  }

  companion object {
    const val LEN = 16
    const val UID_LEN = 12

    /** Decode a body; strict — exactly [LEN] bytes, else null. */
    fun decode(p: ByteArray): Identity? {
      // Wrong length gives null, not an exception; at exactly 16 bytes the uid slice is 12, so
      // init never throws here.
      if (p.size != LEN) return null
      // Little-endian: bytes 02 01 give fwVer 0x0102 = 258.
      return Identity(
        nodeClass = p[0].toInt() and 0xFF,
        mcu = p[1].toInt() and 0xFF,
        fwVer = (p[2].toInt() and 0xFF) or ((p[3].toInt() and 0xFF) shl 8),
        uid = p.copyOfRange(4, LEN),
      )
    }
  }
}
