package com.ixlalin.protocol.config

import com.ixlalin.protocol.board.BoardStatus
import com.ixlalin.protocol.l3.Identity
import com.ixlalin.protocol.l3.Opcode

/**
 * The node traffic — Identify and StatusRead — as a client over [ConfigExchange], the node-traffic
 * counterpart of [TuneClient]. Having no stored context of its own, every call carries its target node.
 */
class NodeClient(private val exchange: ConfigExchange) {

    /** Identify a node — decoded from the node's `Identity` reply; an undecodable reply is [Unreadable]. */
    suspend fun identify(target: Int): IdentifyResult =
        when (val asked = exchange.requestReply(Opcode.Identify, Opcode.Identity, target) { sendIdentify(target) }) {
            // No reply was decoded on these paths, so Busy and TimedOut pass straight through.
            ConfigExchange.Asked.Busy -> Busy
            ConfigExchange.Asked.TimedOut -> TimedOut
            is ConfigExchange.Asked.Answered -> {
                val ident = Identity.decode(asked.body)
                // A null decode becomes Unreadable carrying the raw reply, so the caller keeps the
                // bytes that failed instead of a guessed identity.
                if (ident != null) Identified(ident) else Unreadable(asked.body)
            }
        }

    /** Read a node's status entries. */
    suspend fun status(target: Int): StatusReadResult =
        when (val asked = exchange.requestReply(Opcode.StatusRead, Opcode.Status, target) { sendStatusRead(target) }) {
            ConfigExchange.Asked.Busy -> Busy
            ConfigExchange.Asked.TimedOut -> TimedOut
            is ConfigExchange.Asked.Answered -> StatusEntries(BoardStatus.decode(asked.body))
        }
}
