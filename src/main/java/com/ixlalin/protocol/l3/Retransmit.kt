package com.ixlalin.protocol.l3

/**
 * The retransmit state of an outstanding PDU.
 */
enum class Retransmit {
  /** No PDU outstanding. */
  IDLE,

  /** A copy was sent and is awaiting its ack. */
  SENT,

  /** The last copy was sent and no ack came. */
  EXHAUSTED,
}
