package com.dalvaro.remote

import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.Value

/**
 * The state of a config panel's outbound write for one message.
 */
sealed interface WriteState {
    /** Never written since the values loaded. */
    data object NotSent : WriteState

    /** A write is in flight for this message. */
    data object Sending : WriteState

    /** The write was accepted. */
    data object Written : WriteState

    /** No write is made for this message. */
    data object Skipped : WriteState

    /** The confirming read came back garbled; the write's verdict is withheld. */
    data object Garbled : WriteState

    /** The write was refused; the [refusal] carries the reason. */
    data class Refused(val refusal: CfgRefusal) : WriteState

    /**
     * The write was accepted yet the board reports a different value.
     * [stored] is what it kept.
     */
    data class Mismatch(val stored: Value?) : WriteState

    /** The board never answered the write; the outcome is unknown. */
    data object Unanswered : WriteState

    /** The request slot was held by another request; nothing was sent. */
    data object SlotBusy : WriteState
}
