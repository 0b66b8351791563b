package com.ixlalin.protocol.l3

/**
 * A PDU: `[opcode][src][dst]` + payload. The opcode is the RAW byte as it is on the wire — [known]
 * maps it into [Opcode]. Equality is by bytes.
 */
data class Pdu(
  val opcode: Int,
  val src: Int,
  val dst: Int,
  val payload: ByteArray,
) {
  /**
   * The decoded [Opcode], or null for an opcode this client doesn't model.
   */
  fun known(): Opcode? = Opcode.fromU8(opcode)

  /**
   * Encode to wire bytes.
   * @throws PduException.InvalidOpcode if the opcode is 0x00 or 0xFF.
   */
  fun encode(): ByteArray {
    if (opcode == 0x00 || opcode == 0xFF) throw PduException.InvalidOpcode
    val out = ByteArray(HEADER_LEN + payload.size)
    out[0] = opcode.toByte()
    // toByte keeps only the low 8 bits, so src 0x1FF goes out as 0xFF.
    out[1] = src.toByte()
    out[2] = dst.toByte()
    payload.copyInto(out, HEADER_LEN)
    return out
  }

  /**
   * Payload is a ByteArray, so equality and hashCode compare contents; two decodes of the same
   * bytes are equal.
   */
  override fun equals(other: Any?): Boolean =
    other is Pdu &&
      opcode == other.opcode &&
      src == other.src &&
      dst == other.dst &&
      payload.contentEquals(other.payload)

  override fun hashCode(): Int {
    var h = opcode
    h = 31 * h + src
    h = 31 * h + dst
    h = 31 * h + payload.contentHashCode()
    return h
  }

  companion object {
    /**
     * A [Pdu] from a known [opcode].
     */
    fun of(opcode: Opcode, src: Int, dst: Int, payload: ByteArray): Pdu {
      // No check here; an opcode of 0x00 or 0xFF surfaces only at encode.
      return Pdu(opcode.value, src, dst, payload)
    }

    /**
     * Decode wire bytes.
     * @throws PduException.TooShort if there are fewer than [HEADER_LEN] bytes.
     * @throws PduException.InvalidOpcode if the opcode is 0x00 or 0xFF.
     */
    @Throws(PduException.InvalidOpcode::class, PduException.TooShort::class)
    fun decode(buf: ByteArray): Pdu {
      // Exactly 3 bytes is valid and gives an empty payload.
      if (buf.size < HEADER_LEN) throw PduException.TooShort
      // Masked because Byte is signed: 0xFF would read as -1 and slip past the 0xFF check.
      val opcode = buf[0].toInt() and 0xFF
      if (opcode == 0x00 || opcode == 0xFF) throw PduException.InvalidOpcode
      // an opcode outside [Opcode] still yields a Pdu; [known] returns null for it
      return Pdu(
        opcode = opcode,
        src = buf[1].toInt() and 0xFF,
        dst = buf[2].toInt() and 0xFF,
        payload = buf.copyOfRange(HEADER_LEN, buf.size),
      )
    }

    /** Like [decode] but total: returns null on invalid bytes. */
    fun decodeOrNull(buf: ByteArray): Pdu? =
      try {
        decode(buf)
      } catch (_: PduException) {
        // Only PduException maps to null; any other exception still propagates.
        null
      }
  }
}
