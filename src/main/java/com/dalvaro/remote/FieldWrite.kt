package com.dalvaro.remote

import com.ixlalin.protocol.store.Value

/** A value the user has typed, and what the board has done with it. */
data class FieldWrite(
    val want: Value,
    val state: WriteState,
) {
    /** The send is outstanding. Not the same as not-landed — see [mayHaveLanded]. */
    val sending: Boolean get() = state == WriteState.Sending
    /**
     * Anything but Sending or Written counts as failed, so a failed write can still have landed:
     * mayHaveLanded rules out only four states.
     */
    val failed: Boolean get() = !sending && state != WriteState.Written

    /** Whether the board might be holding this value.
     *
     *  False only for states known to have carried nothing to the board:
     *  skipped, refused, slot busy and not sent. */
    val mayHaveLanded: Boolean
        get() = state != WriteState.Skipped &&
            state !is WriteState.Refused &&
            state != WriteState.SlotBusy &&
            state != WriteState.NotSent
}
