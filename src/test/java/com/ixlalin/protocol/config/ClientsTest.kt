/*
 * Runs ConfigClient, TuneClient and NodeClient over one shared ConfigExchange. Its sink records
 * every outgoing Pdu in sent and, when answer yields a Pdu, offers it straight back, so a request
 * is answered from within its own send. When answer yields null, the request stays open for the
 * retransmit and timeout path. respond and echo swap answer between steps, and each client call is
 * compared with the typed outcome it should map to. Sharing one exchange means all three clients
 * contend for its single slot.
 */
package com.ixlalin.protocol.config

import com.ixlalin.protocol.board.BoardStatus
import com.ixlalin.protocol.l3.ConfigRead
import com.ixlalin.protocol.l3.ConfigResp
import com.ixlalin.protocol.l3.ConfigWrite
import com.ixlalin.protocol.l3.Identity
import com.ixlalin.protocol.l3.Opcode
import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.l3.Retransmit
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.ERASED_TAG
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.ixlalin.protocol.store.encode
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The clients over a [ConfigExchange] whose sink plays the board with [answer]. */
class ClientsTest {
    private val sent = mutableListOf<Pdu>()
    private var answer: (Pdu) -> Pdu? = { null }
    /**
     * The sink refers to exchange itself, which works because the lambda only runs once a request
     * is sent, after initialisation.
     */
    private val exchange: ConfigExchange = ConfigExchange(GUEST, { pdu -> sent += pdu; answer(pdu)?.let { exchange.offer(it) } })
    private val config = ConfigClient(exchange)
    private val tune = TuneClient(exchange)
    private val node = NodeClient(exchange)

    /**
     * Tries to decode a write first and falls back to a read; a request that is neither throws
     * from the non-null assertion inside the sink.
     */
    private fun keyOf(req: Pdu): Key = ConfigWrite.decode(req.payload)?.key ?: ConfigRead.decode(req.payload)!!.key

    /** Answers every config or tune request with [status] and [block]. */
    private fun respond(status: Int, block: ByteArray = ByteArray(0)) {
        // Answers with the request's own key so the exchange matches it, while status and raw
        // block are free, which allows undecodable blocks.
        answer = { Pdu.of(Opcode.ConfigResp, BOARD, GUEST, ConfigResp(keyOf(it), status, block).encode()) }
    }

    /** Answers every write with the value it carried (the default after an unstore). */
    private fun echo(default: Value) {
        // A write with no value is an unstore, so the echo carries the given default in its place.
        answer = { req ->
            val w = ConfigWrite.decode(req.payload)!!
            Pdu.of(Opcode.ConfigResp, BOARD, GUEST, ConfigResp.of(w.key, 0, w.value ?: default).encode())
        }
    }

    @Test
    fun configReadMapsEachAnswer() = runTest {
        val u8 = Value.U8(3).encode()
        // Status 0 gives the value and CFG_DEFAULT flags it as the default. CFG_ARMED is a
        // refusal, while an unknown status 6 and a block that does not decode are both Malformed.
        val cases = listOf(
            Pair(0, u8) to ReadValue(Value.U8(3)),
            Pair(Walk.CFG_DEFAULT, u8) to ReadValue(Value.U8(3), isDefault = true),
            Pair(Walk.CFG_ARMED, ByteArray(0)) to Refused(CfgRefusal.ARMED),
            Pair(6, ByteArray(0)) to Malformed(ConfigResp(KEY, 6)),
            Pair(0, byteArrayOf(0x02, 1)) to Malformed(ConfigResp(KEY, 0, byteArrayOf(0x02, 1))),
        )
        for ((given, want) in cases) {
            respond(given.first, given.second)
            assertEquals(want, config.read(KEY, BOARD))
        }
        // The read payload is only the key: the field byte, then index 1.
        assertEquals(Pdu.of(Opcode.ConfigRead, GUEST, BOARD, byteArrayOf(0x4E, 1)), sent.first())
    }

    @Test
    fun writesAndUnstoresAreVerifiedAgainstTheEcho() = runTest {
        val want = Value.U32(20_000)
        echo(Fields.MOTOR_CURRENT_LIMIT.default)
        assertEquals(WriteVerified(want), config.write(KEY, want, BOARD))
        val default = Fields.MOTOR_CURRENT_LIMIT.default
        assertEquals(WriteVerified(default), config.unstore(KEY, default, BOARD))
        // The unstore is a ConfigWrite carrying the erased tag.
        assertEquals(Opcode.ConfigWrite.value, sent.last().opcode)
        // An unstore payload is the key followed by ERASED_TAG in place of a value.
        assertArrayEquals(byteArrayOf(0x4E, 1, ERASED_TAG.toByte()), sent.last().payload)

        // An echo holding another value, or none, is a WriteMismatch carrying what came back.
        respond(0, Value.U32(16_000).encode())
        assertEquals(WriteMismatch(want, Value.U32(16_000)), config.write(KEY, want, BOARD))
        respond(0)
        assertEquals(WriteMismatch(want, null), config.write(KEY, want, BOARD))
        // Status 9 belongs to reads only.
        respond(Walk.CFG_DEFAULT, want.encode())
        assertEquals(Malformed(ConfigResp(KEY, 9, want.encode())), config.write(KEY, want, BOARD))
        // CFG_NO_SPACE maps to a NO_SPACE refusal for an unstore as for a write.
        respond(Walk.CFG_NO_SPACE)
        assertEquals(Refused(CfgRefusal.NO_SPACE), config.unstore(KEY, default, BOARD))
    }

    @Test
    fun tuneTakesOnlyAnI16() = runTest {
        val gain = Key(Fields.CONTROL_SF_GAINS.id, 1)
        respond(0, Value.I16(-5).encode())
        assertEquals(StagedValue(-5), tune.read(gain, BOARD))
        assertEquals(Walk.OP_TUNE_READ, sent.last().opcode)
        // A U16 block is Malformed for tune even though its number, 5, would fit in an I16.
        respond(0, Value.U16(5).encode())
        assertEquals(Malformed(ConfigResp(gain, 0, Value.U16(5).encode())), tune.read(gain, BOARD))

        echo(Value.I16(0))
        // The tune write is sent as a ConfigWrite payload holding an I16, under the tune opcode.
        assertEquals(TuneVerified(300), tune.write(gain, 300, BOARD))
        assertEquals(ConfigWrite(gain, Value.I16(300)), ConfigWrite.decode(sent.last().payload))
        assertEquals(Walk.OP_TUNE_WRITE, sent.last().opcode)
        respond(0)
        assertEquals(TuneMismatch(300, null), tune.write(gain, 300, BOARD))
        respond(Walk.CFG_BAD)
        assertEquals(Refused(CfgRefusal.BAD), tune.write(gain, 300, BOARD))
    }

    @Test
    fun nodeClientDecodesIdentityAndStatus() = runTest {
        val identity = Identity(Walk.CLASS_MOTOR, Walk.MCU_F10X, 0x0102, ByteArray(12) { it.toByte() })
        answer = { Pdu.of(Opcode.Identity, BOARD, GUEST, identity.encode()) }
        assertEquals(Identified(identity), node.identify(BOARD))
        // A two-byte identity payload cannot be decoded, so the raw bytes come back as Unreadable.
        answer = { Pdu.of(Opcode.Identity, BOARD, GUEST, byteArrayOf(1, 2)) }
        assertEquals(Unreadable(byteArrayOf(1, 2)), node.identify(BOARD))

        // One record: field, index, reason, detail.
        answer = { Pdu.of(Opcode.Status, BOARD, GUEST, byteArrayOf(Fields.IMU_MODEL.id.toByte(), 0, 6, 0)) }
        assertEquals(StatusEntries(listOf(BoardStatus.Entry(Fields.IMU_MODEL.id, 0, 6, 0))), node.status(BOARD))
        // Status is requested with an empty StatusRead payload.
        assertEquals(Pdu.of(Opcode.StatusRead, GUEST, BOARD, ByteArray(0)), sent.last())
    }

    @Test
    fun oneSlotRetransmitsThenTimesOut() = runTest {
        // answer is still its null default, so the read sends once and suspends holding the slot.
        val first = async { config.read(KEY, BOARD) }
        runCurrent()
        assertEquals(Retransmit.SENT, exchange.state)
        // The slot is held: a second request is Busy and sends nothing.
        assertEquals(Busy, tune.read(KEY, BOARD))
        assertEquals(1, sent.size)
        // Answers from another board, for another key or with another opcode are not taken.
        assertFalse(exchange.offer(Pdu.of(Opcode.ConfigResp, 0x06, GUEST, ConfigResp(KEY, 0).encode())))
        assertFalse(exchange.offer(Pdu.of(Opcode.ConfigResp, BOARD, GUEST, ConfigResp(Key(0x4E, 0), 0).encode())))
        assertFalse(exchange.offer(Pdu.of(Opcode.Status, BOARD, GUEST, ByteArray(0))))
        // Awaiting lets virtual time run through every retransmit until ATTEMPTS copies are sent.
        assertEquals(TimedOut, first.await())
        assertEquals(ConfigExchange.ATTEMPTS, sent.size)
        assertEquals(Retransmit.EXHAUSTED, exchange.state)

        // The slot is free again; an answer to the second copy completes the request.
        sent.clear()
        // Answers only when the second copy is sent, so identify succeeds on its retransmit and
        // the state returns to IDLE.
        answer = { if (sent.size == 2) Pdu.of(Opcode.Identity, BOARD, GUEST, ByteArray(16)) else null }
        assertTrue(node.identify(BOARD) is Identified)
        assertEquals(Retransmit.IDLE, exchange.state)
        // The sent count is already past 2, so status is never answered and times out.
        assertEquals(TimedOut, node.status(BOARD))
    }

    private companion object {
        /**
         * GUEST is the source of every request and BOARD the node that answers.
         */
        const val GUEST = 0x80
        const val BOARD = 0x05
        val KEY = Fields.MOTOR_CURRENT_LIMIT.key(1)
    }
}
