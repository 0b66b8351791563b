package com.ixlalin.protocol.l2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FramingTest {
    private fun frames(vararg chunks: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        val framer = StreamFramer()
        for (c in chunks) framer.feed(c) { out += it }
        return out
    }

    @Test
    fun framesAreFoundAcrossSplitsAndAfterNoiseOrABadCrc() {
        val a = byteArrayOf(1, 2, 3)
        val b = byteArrayOf(0x5A, 0x7F)
        val wire = StreamFrame.encode(a)
        val corrupt = StreamFrame.encode(byteArrayOf(9, 9)).also { it[3] = 8 }
        // Noise, a frame split over two feeds, a zero-length header, a frame with a broken CRC,
        // then a frame whose payload holds the SOF byte.
        val got = frames(
            byteArrayOf(0x11, 0x22) + wire.copyOfRange(0, 3),
            wire.copyOfRange(3, wire.size) + byteArrayOf(0x5A, 0) + corrupt + StreamFrame.encode(b),
        )
        assertEquals(2, got.size)
        assertArrayEquals(a, got[0])
        assertArrayEquals(b, got[1])
        // CRC-16/MODBUS, low byte first: "123456789" checks to 0x4B37.
        assertEquals(0x4B37, Crc16.modbus("123456789".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) { StreamFrame.encode(ByteArray(0)) }
    }

    @Test
    fun fragmentsReassembleInOrderAndAStrayFragmentDropsThePacket() {
        val packet = ByteArray(40) { it.toByte() }
        val sent = mutableListOf<Pair<Int, ByteArray>>()
        fragment(packet, chunkCap = 16, pid = 13) { hdr, chunk -> sent += hdr.encode() to chunk }
        assertEquals(listOf(0xD0, 0xD1, 0x52), sent.map { it.first })
        assertEquals(FragHdr(more = true, pid = 5, fragIdx = 1), FragHdr.decode(0xD1))

        val r = Reassembler()
        assertNull(r.push(sent[0].first, sent[0].second))
        assertNull(r.push(sent[1].first, sent[1].second))
        assertArrayEquals(packet, r.push(sent[2].first, sent[2].second))

        // A skipped index discards the partial packet, so its tail is not delivered.
        assertNull(r.push(sent[0].first, sent[0].second))
        assertNull(r.push(sent[2].first, sent[2].second))
        // A continuation under another pid after a fresh start is dropped too.
        assertNull(r.push(sent[0].first, sent[0].second))
        assertNull(r.push(FragHdr(true, 4, 1).encode(), sent[1].second))
        assertNull(r.push(sent[2].first, sent[2].second))
        // A single unfragmented packet passes straight through.
        assertArrayEquals(byteArrayOf(7), r.push(FragHdr(false, 1, 0).encode(), byteArrayOf(7)))

        assertThrows(FragException.PacketTooLarge::class.java) { fragment(ByteArray(17), 1, 0) { _, _ -> } }
        assertThrows(FragException.ZeroChunkCap::class.java) { fragment(packet, 0, 0) { _, _ -> } }
    }
}
