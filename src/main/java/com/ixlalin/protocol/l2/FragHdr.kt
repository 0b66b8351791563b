package com.ixlalin.protocol.l2

/**
 * The one header byte before each fragment's chunk: bit 7 [more] (another fragment follows),
 * bits 6-4 [pid] (the packet id, 0..7), bits 3-0 [fragIdx] (0..15).
 */
data class FragHdr(val more: Boolean, val pid: Int, val fragIdx: Int) {
    fun encode(): Int = (if (more) 0x80 else 0) or ((pid and 0x07) shl 4) or (fragIdx and 0x0F)

    companion object {
        fun decode(hdrByte: Int): FragHdr =
            FragHdr(more = hdrByte and 0x80 != 0, pid = (hdrByte ushr 4) and 0x07, fragIdx = hdrByte and 0x0F)
    }
}
