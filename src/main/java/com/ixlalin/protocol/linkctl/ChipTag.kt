package com.ixlalin.protocol.linkctl

/* Chip tag carried in [CyclicObs.chip]; unknown codes map to [Unknown]. */
enum class ChipTag(val value: Int) {
    Unknown(0x00),
    F103C8(0x01),
    F130C8(0x02),
    F103RC(0x03);

    companion object {
        /**
         * Any unlisted byte, 0x00 included, yields Unknown rather than failing.
         */
        fun fromU8(b: Int): ChipTag = entries.firstOrNull { it.value == b } ?: Unknown
    }
}
