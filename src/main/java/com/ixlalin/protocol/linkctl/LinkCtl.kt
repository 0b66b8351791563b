package com.ixlalin.protocol.linkctl

/**
 * LinkCtl — the run-time control/state messages on the leader<->follower link.
 *
 * These are the inner message bodies (`op = b0`): little-endian, no CRC.
 */
const val OP_CYCLIC_STATE = 0x10
const val OP_DRIVE_CMD = 0x11
const val OP_INPUTS = 0x12

/** Timeout for cyclic state, in ticks. */
const val CYCLIC_TIMEOUT_TICKS = 25

/** Timeout for drive commands, in ticks. */
const val DRIVE_TIMEOUT_TICKS = 50

/** Timeout for inputs reports, in ticks. */
const val INPUTS_TIMEOUT_TICKS = 375

/**
 * Decodes a LinkCtl message body by opcode. Returns null for an unknown
 * opcode or a body that does not decode.
 */
fun decodeControl(opcode: Int, payload: ByteArray): ControlPayload? = when (opcode) {
    // A body of the wrong size makes decode return null, and so this does too.
    OP_CYCLIC_STATE -> CyclicState.decode(payload)?.let { ControlPayload.Cyclic(it) }
    OP_DRIVE_CMD -> DriveCmd.decode(payload)?.let { ControlPayload.Drive(it) }
    OP_INPUTS -> Inputs.decode(payload)?.let { ControlPayload.Input(it) }
    else -> null
}

// Little-endian u16: a 16-bit word.
private const val BYTE_BITS = 8
private const val BYTE_MASK = 0xFF
private const val SIGN_BIT_16 = 0x8000
private const val U16_BITS = 16
private const val WRAP_16 = 1 shl U16_BITS
private const val U16_MASK = (1L shl U16_BITS) - 1

/**
 * Masking undoes byte sign extension: bytes 34 12 read as 0x1234, and 0x80 as 128, not -128.
 */
internal fun rdU16(b: ByteArray, at: Int): Int =
    (b[at].toInt() and BYTE_MASK) or ((b[at + 1].toInt() and BYTE_MASK) shl BYTE_BITS)

internal fun rdI16(b: ByteArray, at: Int): Int {
    val u = rdU16(b, at)
    // E.g. 0xFFFE is 65534 and becomes 65534 - 65536 = -2.
    return if (u and SIGN_BIT_16 != 0) u - WRAP_16 else u
}

/**
 * Only the low 16 bits of v are written, so -2 becomes FE FF.
 */
internal fun wrU16(b: ByteArray, at: Int, v: Int) {
    b[at] = (v and BYTE_MASK).toByte()
    b[at + 1] = ((v ushr BYTE_BITS) and BYTE_MASK).toByte()
}

// Little-endian u8, u32 — for the richer cyclic state block.
internal fun rdU8(b: ByteArray, at: Int): Int = b[at].toInt() and BYTE_MASK

/**
 * Returned as Long so values of 2^31 and above stay positive.
 */
internal fun rdU32(b: ByteArray, at: Int): Long {
    val lo = rdU16(b, at).toLong()
    val hi = rdU16(b, at + 2).toLong()
    return lo or (hi shl U16_BITS)
}

internal fun wrU32(b: ByteArray, at: Int, v: Long) {
    wrU16(b, at, (v and U16_MASK).toInt())
    wrU16(b, at + 2, ((v ushr U16_BITS) and U16_MASK).toInt())
}

// Signed 32-bit value to its low two's-complement bits.
internal fun rdI32(b: ByteArray, at: Int): Int = rdU32(b, at).toInt()
