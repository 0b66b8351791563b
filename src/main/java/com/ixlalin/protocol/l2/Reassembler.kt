/*
 * Rebuilds packets from fragment header bytes and chunks pushed in arrival order. push returns the
 * whole packet on the fragment whose more flag is clear, and null otherwise.
 */
package com.ixlalin.protocol.l2

class Reassembler {
    private val buf = ArrayList<Byte>()
    private var pid = 0
    private var nextIdx = 0
    private var active = false

    fun reset() {
        active = false
        nextIdx = 0
        buf.clear()
    }

    private fun take(): ByteArray = ByteArray(buf.size) { buf[it] }

    fun push(hdrByte: Int, chunk: ByteArray): ByteArray? {
        val hdr = FragHdr.decode(hdrByte)
        // Index 0 always starts a new packet and discards any partial one.
        if (hdr.fragIdx == 0) {
            buf.clear()
            chunk.forEach { buf.add(it) }
            pid = hdr.pid
            return if (hdr.more) {
                active = true
                nextIdx = 1
                null
            } else {
                active = false
                nextIdx = 0
                take()
            }
        }
        // A later fragment is kept only if it continues the active packet with the same pid and
        // the next index. A gap or a pid change drops the whole partial packet.
        if (!active) return null
        if (hdr.pid != pid || hdr.fragIdx != nextIdx) {
            reset()
            return null
        }
        chunk.forEach { buf.add(it) }
        nextIdx++
        return if (hdr.more) {
            null
        } else {
            active = false
            nextIdx = 0
            take()
        }
    }
}
