package com.ixlalin.protocol.l3

/** Why a byte string is not a valid PDU. */
sealed class PduException(message: String) : Exception(message) {
  /**
   * A singleton, so its stack trace is filled once, at first access, not per throw.
   */
  object TooShort : PduException("fewer than 3 header bytes")

  object InvalidOpcode : PduException("opcode 0x00 / 0xFF is never valid")
}
