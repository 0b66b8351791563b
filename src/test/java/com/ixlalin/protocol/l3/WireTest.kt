/*
 * Tests the layer-3 wire codecs: the PDU header, the tagged value blocks of the store package, and
 * the ConfigRead, ConfigWrite and ConfigResp bodies. Each test encodes, decodes back and compares
 * for equality. A few exact byte layouts are pinned, and malformed input is checked to give null
 * or a typed PduException.
 */
package com.ixlalin.protocol.l3

import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.ixlalin.protocol.store.decodeValue
import com.ixlalin.protocol.store.encode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WireTest {
    @Test
    fun pduRoundTripsAndRefusesBadHeaders() {
        val pdu = Pdu.of(Opcode.ConfigRead, 0x80, 0x05, byteArrayOf(0x4E, 1))
        val bytes = pdu.encode()
        // The opcode byte 0x30, then the two address bytes in argument order, then the payload
        // unchanged.
        assertArrayEquals(byteArrayOf(0x30, 0x80.toByte(), 0x05, 0x4E, 1), bytes)
        assertEquals(pdu, Pdu.decode(bytes))
        assertEquals(Opcode.ConfigRead, Pdu.decode(bytes).known())
        // A raw opcode outside Opcode still decodes; known() is null for it.
        assertNull(Pdu.decode(byteArrayOf(Walk.OP_TUNE_READ.toByte(), 1, 2)).known())
        // Two bytes cannot hold the three-byte header, so decode throws rather than returning
        // null.
        assertThrows(PduException.TooShort::class.java) { Pdu.decode(byteArrayOf(0x30, 1)) }
        // The 0xFF opcode is refused on decode, while the raw tune opcode above still decodes;
        // decodeOrNull turns the refusal into null.
        assertNull(Pdu.decodeOrNull(byteArrayOf(0xFF.toByte(), 1, 2)))
        // Opcode 0 is refused on encode as well, not only on decode.
        assertThrows(PduException.InvalidOpcode::class.java) { Pdu(0, 1, 2, ByteArray(0)).encode() }
    }

    @Test
    fun everyValueRoundTripsThroughItsBlock() {
        val values = listOf(
            Value.U8(200), Value.U16(65_000), Value.U32(4_000_000_000), Value.I16(-2), Value.I32(-70_000),
            Value.Bool(true), Value.Str("Ixlalin ü"), Value.Pin(1, 7), Value.PinAf(0, 8, 2), Value.PinAdc(2, 3, 13),
        )
        for (v in values) assertEquals(v, decodeValue(v.encode()))
        // Tag byte, then little-endian.
        assertArrayEquals(byteArrayOf(0x05, 0xFE.toByte(), 0xFF.toByte()), Value.I16(-2).encode())
        // A string block holds one length byte, 2, ahead of its UTF-8 bytes.
        assertArrayEquals(byteArrayOf(0x0A, 2, 'h'.code.toByte(), 'i'.code.toByte()), Value.Str("hi").encode())
    }

    @Test
    fun malformedValueBlocksDecodeToNull() {
        val bad = listOf(
            byteArrayOf(),
            byteArrayOf(0x02, 1), // U16 short a byte
            byteArrayOf(0x01, 1, 2), // U8 with a trailing byte
            byteArrayOf(0x08, 2), // Bool that is neither 0 nor 1
            byteArrayOf(0x0A, 3, 'a'.code.toByte()), // Str length past the block
            byteArrayOf(0x04, 0, 0, 0, 0, 0, 0, 0, 0), // U64 has no Value
            byteArrayOf(0x7F, 1), // unknown tag
            byteArrayOf(0), // erased
        )
        // The message is the block's bytes, so a failure names the case that decoded.
        for (b in bad) assertNull(b.joinToString(), decodeValue(b))
    }

    @Test
    fun configBodiesRoundTrip() {
        val key = Fields.MOTOR_CURRENT_LIMIT.key(1)
        assertEquals(ConfigRead(key), ConfigRead.decode(ConfigRead(key).encode()))
        assertNull(ConfigRead.decode(byteArrayOf(1)))

        val write = ConfigWrite(key, Value.U32(20_000))
        assertEquals(write, ConfigWrite.decode(write.encode()))
        // An unstore is the key and the erased tag alone.
        assertArrayEquals(byteArrayOf(0x4E, 1, 0), ConfigWrite(key, null).encode())
        assertEquals(ConfigWrite(key, null), ConfigWrite.decode(byteArrayOf(0x4E, 1, 0)))
        assertNull(ConfigWrite.decode(byteArrayOf(0x4E, 1)))
        // Tag 0x03 followed by one data byte is a malformed value, so the whole write body is
        // refused.
        assertNull(ConfigWrite.decode(byteArrayOf(0x4E, 1, 0x03, 1)))

        val resp = ConfigResp.of(key, Walk.CFG_DEFAULT, Value.U32(15_000))
        val back = ConfigResp.decode(resp.encode())!!
        assertEquals(resp, back)
        assertEquals(Value.U32(15_000), back.decodeValue())
        // A CFG_SECRET answer carries no value block, so decodeValue gives null.
        val refused = ConfigResp.decode(ConfigResp.of(Key(0x02, 0), Walk.CFG_SECRET, null).encode())!!
        assertEquals(Walk.CFG_SECRET, refused.status)
        assertNull(refused.decodeValue())
        // The key alone, with no status byte, is too short for a response.
        assertNull(ConfigResp.decode(byteArrayOf(0x4E, 1)))
    }
}
