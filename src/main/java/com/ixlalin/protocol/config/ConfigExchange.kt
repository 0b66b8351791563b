package com.ixlalin.protocol.config

import com.ixlalin.protocol.l3.ConfigRead
import com.ixlalin.protocol.l3.ConfigResp
import com.ixlalin.protocol.l3.ConfigWrite
import com.ixlalin.protocol.l3.Opcode
import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.l3.Retransmit
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The request path of config, tune and node traffic from the guest at [guest]: one request slot,
 * each request sent through [sink] as a [Pdu] and resent per [Retransmit] until answered.
 *
 * A request while another is outstanding is Busy and sends nothing. A copy is sent, then the
 * answer awaited for [timeoutMs]; after [attempts] copies without one the request has timed out
 * ([Retransmit.EXHAUSTED]). The transport hands every decoded PDU to [offer], which takes the
 * answer: a ConfigResp (which also answers tune reads and writes) from the target for the same
 * key, or the awaited reply opcode from the target.
 */
class ConfigExchange(
    private val guest: Int,
    private val sink: suspend (Pdu) -> Unit,
    private val timeoutMs: Long = TIMEOUT_MS,
    private val attempts: Int = ATTEMPTS,
) {
    sealed interface Outcome {
        data object Busy : Outcome
        data object TimedOut : Outcome
        data class Answered(val resp: ConfigResp) : Outcome
    }

    sealed interface Asked {
        data object Busy : Asked
        data object TimedOut : Asked
        /** The reply's body. */
        class Answered(val body: ByteArray) : Asked
    }

    /** The requests a send lambda makes: each body in a [Pdu] from the guest, handed to the sink. */
    inner class Sender {
        suspend fun sendConfigRead(target: Int, key: Key) = send(Opcode.ConfigRead.value, target, ConfigRead(key).encode())
        suspend fun sendConfigWrite(target: Int, key: Key, value: Value) =
            send(Opcode.ConfigWrite.value, target, ConfigWrite(key, value).encode())
        /** A ConfigWrite carrying the erased tag. */
        suspend fun sendConfigUnstore(target: Int, key: Key) = send(Opcode.ConfigWrite.value, target, ConfigWrite(key, null).encode())
        suspend fun sendTuneRead(target: Int, key: Key) = send(Walk.OP_TUNE_READ, target, ConfigRead(key).encode())
        suspend fun sendTuneWrite(target: Int, key: Key, value: Int) =
            send(Walk.OP_TUNE_WRITE, target, ConfigWrite(key, Value.I16(value)).encode())
        suspend fun sendIdentify(target: Int) = send(Opcode.Identify.value, target, ByteArray(0))
        suspend fun sendStatusRead(target: Int) = send(Opcode.StatusRead.value, target, ByteArray(0))

        private suspend fun send(opcode: Int, target: Int, body: ByteArray) = sink(Pdu(opcode, guest, target, body))
    }

    /** What the outstanding request waits for: [key] for a ConfigResp, else any [reply] from [target]. */
    private class Pending(val target: Int, val reply: Int, val key: Key?) {
        val answer = CompletableDeferred<Pdu>()
    }

    private val sender = Sender()
    private val lock = Any()
    private var pending: Pending? = null

    /** The slot's retransmit state: SENT while a request is outstanding. */
    @Volatile
    var state: Retransmit = Retransmit.IDLE
        private set

    /** A request answered by a ConfigResp for [key] from [target]. */
    suspend fun request(key: Key, target: Int, send: suspend Sender.() -> Unit): Outcome =
        when (val got = exchange(Pending(target, Opcode.ConfigResp.value, key), send)) {
            Got.Busy -> Outcome.Busy
            Got.None -> Outcome.TimedOut
            // offer took it by its decoded key, so it decodes.
            is Got.Reply -> Outcome.Answered(checkNotNull(ConfigResp.decode(got.pdu.payload)))
        }

    /** A request ([ask]) answered by the [reply] opcode from [target]. */
    suspend fun requestReply(ask: Opcode, reply: Opcode, target: Int, send: suspend Sender.() -> Unit): Asked =
        when (val got = exchange(Pending(target, reply.value, null), send)) {
            Got.Busy -> Asked.Busy
            Got.None -> Asked.TimedOut
            is Got.Reply -> Asked.Answered(got.pdu.payload)
        }

    /**
     * Takes [pdu] when it answers the outstanding request; false for anything else, which the
     * transport handles itself.
     */
    fun offer(pdu: Pdu): Boolean {
        val p = synchronized(lock) { pending } ?: return false
        if (pdu.src != p.target || pdu.opcode != p.reply) return false
        if (p.key != null && ConfigResp.decode(pdu.payload)?.key != p.key) return false
        p.answer.complete(pdu)
        return true
    }

    private sealed interface Got {
        data object Busy : Got
        data object None : Got
        class Reply(val pdu: Pdu) : Got
    }

    private suspend fun exchange(p: Pending, send: suspend Sender.() -> Unit): Got {
        synchronized(lock) {
            if (state == Retransmit.SENT) return Got.Busy
            state = Retransmit.SENT
            pending = p
        }
        try {
            repeat(attempts) {
                sender.send()
                withTimeoutOrNull(timeoutMs) { p.answer.await() }?.let { return Got.Reply(it) }
            }
            synchronized(lock) { state = Retransmit.EXHAUSTED }
            return Got.None
        } finally {
            synchronized(lock) {
                pending = null
                if (state == Retransmit.SENT) state = Retransmit.IDLE
            }
        }
    }

    companion object {
        const val TIMEOUT_MS = 300L
        const val ATTEMPTS = 3
    }
}
