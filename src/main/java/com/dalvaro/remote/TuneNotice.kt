package com.dalvaro.remote

import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.Key

/**
 * One event the tune screen shows as a snackbar: an outcome of a tune read or write that the operator
 * should see and cannot tell from the sliders alone.
 */
sealed interface TuneNotice {
    /** A save was asked for while the board is armed, and was held back. */
    data object SaveWhileArmed : TuneNotice

    /** The cfg slot is held by another request, so the write was not started. */
    data object SlotBusy : TuneNotice

    /** No reply came back for [key]. */
    data class Unanswered(val key: Key) : TuneNotice

    /** The board refused the write of [key], with the reason it gave. */
    data class BoardRefused(val key: Key, val refusal: CfgRefusal) : TuneNotice

    /** The reply for [key] could not be read. */
    data class Garbled(val key: Key) : TuneNotice

    /** The board echoed [echoed] for [key] instead of the [wrote] value that was sent. */
    data class Mismatch(val key: Key, val wrote: Int, val echoed: Int?) : TuneNotice

    /** No board is attached to receive the request. */
    data object NotAttached : TuneNotice

    /** The bound given for [key] was outside the allowed range. */
    data class BoundOutOfRange(val key: Key) : TuneNotice

    /** A bound was changed while the board is armed. */
    data object BoundWhileArmed : TuneNotice
}
