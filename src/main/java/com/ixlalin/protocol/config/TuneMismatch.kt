package com.ixlalin.protocol.config

/**
 * The board replied OK but the echoed staged value was absent or differed from what was written.
 *
 * [staged] is nullable and `null` means **unverified**, never "zero": the reply's value block did
 * not decode to a fixed-width `i16`.
 */
data class TuneMismatch(val wrote: Int, val staged: Int?) : TuneWriteResult
