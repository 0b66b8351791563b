/*
 * Computes the CRC-16/MODBUS checksum over a byte range: start at 0xFFFF, feed each byte's bits in
 * least significant first, and fold in the reflected polynomial 0xA001 whenever a one bit shifts
 * out.
 */
package com.ixlalin.protocol.l2

internal object Crc16 {
    private const val INIT = 0xFFFF
    private const val REFLECTED_POLY = 0xA001
    private const val BITS_PER_BYTE = 8

    fun modbus(bytes: ByteArray, from: Int = 0, len: Int = bytes.size - from): Int {
        var crc = INIT
        for (i in from until from + len) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(BITS_PER_BYTE) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor REFLECTED_POLY
            }
        }
        return crc and 0xFFFF
    }
}
