package com.dalvaro.remote.ble

import com.ixlalin.protocol.config.ConfigExchange
import com.ixlalin.protocol.l2.Reassembler
import com.ixlalin.protocol.l2.SendException
import com.ixlalin.protocol.l2.StreamFrame
import com.ixlalin.protocol.l2.StreamFramer
import com.ixlalin.protocol.l2.fragment
import com.ixlalin.protocol.l3.BROADCAST
import com.ixlalin.protocol.l3.NO_ADDRESS
import com.ixlalin.protocol.l3.Opcode
import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.l3.WalkBodies
import com.ixlalin.protocol.l3.WalkOutcome
import com.ixlalin.protocol.l3.isBoard
import com.ixlalin.protocol.l3.isController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The layer-3 session over one link: bytes in through [receive], bytes out through [write]. It
 * attaches the phone as a guest, then carries one [ConfigExchange] from the guest's address: the
 * walk (bodies in [WalkBodies]) and the config, tune and node requests share its one request slot
 * and its retransmits. Answers to a waiting request complete it; every other packet goes to
 * [onPacket].
 */
class L3Session(
    private val write: suspend (ByteArray) -> Unit,
    private val onPacket: (ByteArray) -> Unit,
    private val clock: () -> Long,
) {
    private val framer = StreamFramer()
    private val reassembler = Reassembler()
    private val sendLock = Mutex()
    private var pid = 0

    /** The attach's wait for the board's Assign; null while none is outstanding. */
    @Volatile
    private var granted: CompletableDeferred<Pdu>? = null

    @Volatile
    private var closed = false

    /** The granted attach, once [attach] succeeded. */
    @Volatile
    var attachment: Attachment? = null
        private set

    /** The request path, once attached. */
    @Volatile
    var exchange: ConfigExchange? = null
        private set

    /** The boards the last walk found; a rewalk gives none of their addresses away. */
    private var known: List<Int> = emptyList()

    /** Feeds bytes as they arrive from the link. */
    fun receive(bytes: ByteArray) {
        framer.feed(bytes) { l2 ->
            val packet = reassembler.push(l2[0].toInt() and 0xFF, l2.copyOfRange(1, l2.size))
            val pdu = packet?.let { Pdu.decodeOrNull(it) } ?: return@feed
            val taken = exchange?.offer(pdu) == true || isGrant(pdu) && granted?.complete(pdu) == true
            if (!taken) onPacket(packet)
        }
    }

    /** Sends one packet: fragments of at most [CHUNK_CAP] bytes, each a stream frame of its own. */
    suspend fun sendPacket(packet: ByteArray) {
        if (closed) throw SendException("link closed")
        sendLock.withLock {
            val frames = mutableListOf<ByteArray>()
            fragment(packet, CHUNK_CAP, pid) { hdr, chunk ->
                frames += StreamFrame.encode(byteArrayOf(hdr.encode().toByte()) + chunk)
            }
            pid = (pid + 1) and 0x07
            try {
                frames.forEach { write(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw SendException("write failed: ${e.message}")
            }
        }
    }

    /** An Assign from a board giving the guest, on no address yet, an address of the guest range. */
    private fun isGrant(p: Pdu): Boolean =
        p.known() == Opcode.Assign && p.dst == NO_ADDRESS && isBoard(p.src) &&
            WalkBodies.assign(p.payload)?.let { it.egress == Walk.EGRESS_SELF && isController(it.addr) } == true

    /**
     * Asks the board at the end of the link for a guest address (hello → Assign → AssignAck),
     * sending the hello every [ConfigExchange.TIMEOUT_MS] until [ATTACH_DEADLINE_MS] has passed.
     */
    suspend fun attach(): AttachOutcome {
        val hello = Pdu.of(
            Opcode.NodeHello, NO_ADDRESS, BROADCAST,
            WalkBodies.Hello(Walk.PROTO_VER, Walk.KIND_CONTROLLER).encode(),
        ).encode()
        val wait = CompletableDeferred<Pdu>().also { granted = it }
        val deadline = clock() + ATTACH_DEADLINE_MS
        try {
            var grant: Pdu? = null
            while (grant == null) {
                if (clock() >= deadline) return AttachOutcome.Deadline
                sendPacket(hello)
                grant = withTimeoutOrNull(ConfigExchange.TIMEOUT_MS) { wait.await() }
            }
            val guest = WalkBodies.assign(grant.payload)!!.addr
            val ack = WalkBodies.AssignAck(Walk.STATUS_OK, guest).encode()
            sendPacket(Pdu.of(Opcode.AssignAck, guest, grant.src, ack).encode())
            val att = Attachment(guest, grant.src)
            exchange = ConfigExchange(guest, ::sendQuietly)
            attachment = att
            return AttachOutcome.Attached(att)
        } catch (_: SendException) {
            return AttachOutcome.Unanswered
        } finally {
            granted = null
        }
    }

    /**
     * Walks the bus breadth-first from [probe]: ProbePorts to each board, Assign to each
     * unassigned neighbour. [Failed][DiscoverOutcome.Failed] with no attach, when the request
     * slot is held, or when no board answered.
     */
    suspend fun rewalk(probe: List<Int>): DiscoverOutcome {
        val att = attachment ?: return DiscoverOutcome.Failed
        val ex = exchange ?: return DiscoverOutcome.Failed
        val queue = ArrayDeque(probe.filter(::isBoard).distinct())
        val seen = queue.toMutableSet()
        // Addresses the walk may not give away: the last walk's boards and every one seen now.
        val taken = (known + queue).toMutableSet()
        val found = mutableListOf<Int>()
        while (queue.isNotEmpty()) {
            val board = queue.removeFirst()
            val probed = ask(ex, Pdu.of(Opcode.ProbePorts, att.guestAddr, board, ByteArray(0)), Opcode.Ports)
            val ports = when (probed) {
                ConfigExchange.Asked.Busy -> return DiscoverOutcome.Failed
                ConfigExchange.Asked.TimedOut -> continue
                is ConfigExchange.Asked.Answered -> WalkBodies.ports(probed.body) ?: continue
            }
            found += board
            for ((port, neighbour) in ports.withIndex()) {
                val next = when (neighbour.state) {
                    Walk.NB_ASSIGNED -> neighbour.addr.takeIf(::isBoard)
                    Walk.NB_UNASSIGNED -> {
                        val addr = (1..0x7F).first { a -> a !in taken }
                        val assign = Pdu.of(Opcode.Assign, att.guestAddr, board, WalkBodies.Assign(port, addr).encode())
                        when (val asked = ask(ex, assign, Opcode.AssignAck)) {
                            ConfigExchange.Asked.Busy -> return DiscoverOutcome.Failed
                            ConfigExchange.Asked.TimedOut -> null
                            is ConfigExchange.Asked.Answered -> addr.takeIf {
                                WalkBodies.assignAck(asked.body) == WalkBodies.AssignAck(Walk.STATUS_OK, addr)
                            }
                        }
                    }
                    else -> null
                }
                if (next != null && seen.add(next)) {
                    taken += next
                    queue += next
                }
            }
        }
        if (found.isEmpty()) return DiscoverOutcome.Failed
        known = found
        return DiscoverOutcome.Found(WalkOutcome(att.guestAddr, att.boardAddr, found))
    }

    /** One walk request through the exchange's slot; the body goes out as it is. */
    private suspend fun ask(ex: ConfigExchange, pdu: Pdu, reply: Opcode): ConfigExchange.Asked =
        ex.requestReply(pdu.known()!!, reply, pdu.dst) { sendQuietly(pdu) }

    /** A request's copy: on a link that is gone it goes nowhere, and the request times out. */
    private suspend fun sendQuietly(pdu: Pdu) {
        try {
            sendPacket(pdu.encode())
        } catch (_: SendException) {
        }
    }

    /** Ends the session: nothing more is sent, an attach still waiting fails. */
    fun close() {
        closed = true
        granted?.completeExceptionally(SendException("link closed"))
    }

    companion object {
        /** Payload bytes per fragment: a stream frame stays within a 20-byte BLE write. */
        const val CHUNK_CAP = 15

        /** How long the attach waits for the board's Assign. */
        const val ATTACH_DEADLINE_MS = 2_000L
    }
}
