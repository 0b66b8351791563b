/*
 * Wraps an L2 frame of 1 to 255 bytes for a byte stream as SOF, a length byte, the payload, and
 * then a CRC over all preceding bytes stored low byte first.
 */
package com.ixlalin.protocol.l2

object StreamFrame {
    const val SOF = 0x5A
    const val MAX_L2_LEN = 255
    const val STREAM_HEADER_LEN = 2
    const val STREAM_CRC_LEN = 2
    const val MAX_STREAM_FRAME = STREAM_HEADER_LEN + MAX_L2_LEN + STREAM_CRC_LEN

    fun encode(l2: ByteArray): ByteArray {
        val len = l2.size
        require(len in 1..MAX_L2_LEN) { "L2 frame length $len out of 1..$MAX_L2_LEN" }
        val crcPos = STREAM_HEADER_LEN + len
        val out = ByteArray(crcPos + STREAM_CRC_LEN)
        out[0] = SOF.toByte()
        out[1] = len.toByte()
        System.arraycopy(l2, 0, out, STREAM_HEADER_LEN, len)
        // A 3-byte payload gives a 7-byte frame with the CRC at offsets 5 and 6.
        val crc = Crc16.modbus(out, 0, crcPos)
        out[crcPos] = (crc and 0xFF).toByte()
        out[crcPos + 1] = (crc ushr 8 and 0xFF).toByte()
        return out
    }
}
