/*
 * Packs and unpacks the 12-byte motor block: encode writes the four 16-bit fields at offsets 0, 2,
 * 4 and 6 and wheelRate as 32 bits at 8.
 */
package com.ixlalin.protocol.linkctl

/** Motor block — 12 B. */
data class CyclicMotor(
    val wheelSpeed: Int, // signed
    val phasePeak: Int,  // signed
    val phaseMean: Int,  // signed
    val dutyOn: Int,
    val wheelRate: Int,
) {
    fun encode(): ByteArray = ByteArray(LEN).also {
        wrU16(it, 0, wheelSpeed); wrU16(it, 2, phasePeak); wrU16(it, 4, phaseMean)
        wrU16(it, 6, dutyOn); wrU32(it, 8, wheelRate.toLong())
    }
    companion object {
        const val LEN = 12
        /**
         * Reads the same offsets that encode writes, counted from at, so the block can start
         * anywhere inside a larger buffer.
         */
        fun decode(b: ByteArray, at: Int) = CyclicMotor(
            rdI16(b, at), rdI16(b, at + 2), rdI16(b, at + 4), rdU16(b, at + 6), rdI32(b, at + 8),
        )
    }
}
