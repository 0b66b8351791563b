/*
 * Packs and unpacks the 12-byte observation block: three 16-bit fields at offsets 0 to 5, boot tag
 * and chip code as single bytes at 6 and 7, and the odometer as 32 bits at 8.
 */
package com.ixlalin.protocol.linkctl

/** Observation block — 12 B. */
data class CyclicObs(
    val phasePeak: Int,
    val phaseMean: Int,
    val dutyOn: Int,
    val bootTag: Int,
    val chip: ChipTag,
    val odometer: Long,
) {
    fun encode(): ByteArray = ByteArray(LEN).also {
        wrU16(it, 0, phasePeak); wrU16(it, 2, phaseMean); wrU16(it, 4, dutyOn)
        // toByte keeps only the low 8 bits, so a bootTag of 0x1FF is stored as 0xFF.
        it[6] = bootTag.toByte(); it[7] = chip.value.toByte(); wrU32(it, 8, odometer)
    }
    companion object {
        const val LEN = 12
        const val DUTY_FULL = 2250
        /**
         * A chip byte that matches no ChipTag code decodes as ChipTag.Unknown.
         */
        fun decode(b: ByteArray, at: Int) = CyclicObs(
            rdI16(b, at), rdI16(b, at + 2), rdU16(b, at + 4),
            rdU8(b, at + 6), ChipTag.fromU8(rdU8(b, at + 7)), rdU32(b, at + 8),
        )
    }
}
