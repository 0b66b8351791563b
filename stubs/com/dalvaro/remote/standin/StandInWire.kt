/*
 * STAND-IN, not part of the app: the boards' end of the link's byte stream, for the stand-in board
 * (StandInBoard.kt). Bytes from the phone are unframed and reassembled into PDUs for the bus
 * (StandInBus.kt); each PDU the bus sends goes out as its fragments' stream frames, back to back,
 * through [out]. It uses the project's own codec classes.
 */
package com.dalvaro.remote.standin

import com.dalvaro.remote.ble.L3Session
import com.ixlalin.protocol.l2.Reassembler
import com.ixlalin.protocol.l2.StreamFrame
import com.ixlalin.protocol.l2.StreamFramer
import com.ixlalin.protocol.l2.fragment
import com.ixlalin.protocol.l3.Pdu

class StandInWire(private val out: (ByteArray) -> Unit) {
    val bus = StandInBus(::send)
    private val framer = StreamFramer()
    private val reassembler = Reassembler()
    private var pid = 0

    fun feed(bytes: ByteArray) {
        framer.feed(bytes) { l2 ->
            reassembler.push(l2[0].toInt() and 0xFF, l2.copyOfRange(1, l2.size))
                ?.let { Pdu.decodeOrNull(it) }
                ?.let { bus.onPdu(it) }
        }
    }

    /** The link went away: partial frames are dropped and the guest detached. */
    fun reset() {
        framer.reset()
        reassembler.reset()
        bus.detach()
    }

    private fun send(pdu: Pdu) {
        var bytes = ByteArray(0)
        fragment(pdu.encode(), L3Session.CHUNK_CAP, pid) { hdr, chunk ->
            bytes += StreamFrame.encode(byteArrayOf(hdr.encode().toByte()) + chunk)
        }
        pid = (pid + 1) and 0x07
        out(bytes)
    }
}
