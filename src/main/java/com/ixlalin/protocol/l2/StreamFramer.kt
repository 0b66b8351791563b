/*
 * Recovers L2 frames from a raw byte stream. Bytes accumulate in a buffer, and after each byte the
 * buffer is scanned for complete frames in the layout StreamFrame.encode writes. Each valid
 * payload is passed to the sink before feed returns.
 */
package com.ixlalin.protocol.l2

class StreamFramer {
    private val buf = ArrayList<Byte>()

    fun reset() {
        buf.clear()
    }

    fun feed(bytes: ByteArray, sink: (ByteArray) -> Unit) {
        for (b in bytes) {
            buf.add(b)
            process(sink)
        }
    }

    private fun byteAt(i: Int): Int = buf[i].toInt() and 0xFF

    private fun discardFront(n: Int) {
        buf.subList(0, n).clear()
    }

    private fun process(sink: (ByteArray) -> Unit) {
        while (true) {
            var start = 0
            // Bytes before the first SOF are dropped. A zero length or a CRC mismatch drops only
            // the SOF itself, so the scan resumes at the next SOF, even one inside the rejected
            // frame.
            while (start < buf.size && byteAt(start) != StreamFrame.SOF) start++
            if (start > 0) discardFront(start)
            if (buf.size < StreamFrame.STREAM_HEADER_LEN) return
            val len = byteAt(1)
            if (len == 0) {
                discardFront(1)
                continue
            }
            val crcedLen = StreamFrame.STREAM_HEADER_LEN + len
            val total = crcedLen + StreamFrame.STREAM_CRC_LEN
            // An incomplete frame stays buffered until more bytes arrive.
            if (buf.size < total) return
            val forCrc = ByteArray(crcedLen) { buf[it] }
            val want = Crc16.modbus(forCrc, 0, crcedLen)
            val got = byteAt(crcedLen) or (byteAt(crcedLen + 1) shl 8)
            if (want != got) {
                discardFront(1)
                continue
            }
            val l2 = ByteArray(len) { buf[StreamFrame.STREAM_HEADER_LEN + it] }
            sink(l2)
            discardFront(total)
        }
    }
}
