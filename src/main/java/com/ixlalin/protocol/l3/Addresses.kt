package com.ixlalin.protocol.l3

// The frame is [HEADER_LEN] bytes of header + up to [MAX_PDU] total.

// ONE PDU never exceeds [MAX_PDU] bytes — header included.
const val MAX_PDU = 64

// 3 (`[opcode][src][dst]`).
const val HEADER_LEN = 3

// THE NEUTRAL BYTE: never assigned.
const val NO_ADDRESS = 0

// Controller range.
const val GUEST_FIRST = 0x80

/**
 * Ends at 0xFE so BROADCAST (0xFF) is not a controller. The range 0x80..0xFE holds 127 addresses,
 * as many as boards.
 */
const val GUEST_LAST = 0xFE

const val BROADCAST = 0xFF

// ADDRESS CLASS PREDICATES. Boards are 0x01..0x7F.
fun isBoard(addr: Int): Boolean = addr in 0x01..0x7F

/**
 * Range checks on Int, so negative or above-0xFF values are never a board or a controller.
 */
fun isController(addr: Int): Boolean = addr in GUEST_FIRST..GUEST_LAST

// One unicast predicate over the WHOLE board+controller range. Broadcast and the neutral 0x00 fall
// outside both classes, so they are refused.
fun isUnicast(addr: Int): Boolean = isBoard(addr) || isController(addr)
