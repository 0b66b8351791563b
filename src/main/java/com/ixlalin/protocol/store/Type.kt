package com.ixlalin.protocol.store

/** A scalar field's value type, with its wire tag. */
enum class Type(val tag: Int) {
    U8(0x01),
    U16(0x02),
    U32(0x03),
    U64(0x04),
    I16(0x05),
    I32(0x06),
    I64(0x07),
    Bool(0x08),
    Blob(0x09),
    Str(0x0A),
    Pin(0x0B),
    PinAf(0x0C),
    PinAdc(0x0D);

    /**
     * fromTag scans entries in order, so tags must stay unique or the first match wins.
     */
    companion object {
        /** The [Type] for a wire tag, or `null` for an unknown tag. */
        fun fromTag(tag: Int): Type? = entries.firstOrNull { it.tag == tag }
    }
}
