package com.ixlalin.protocol.config

/** The value was staged and the staged echo matches what was written. */
data class TuneVerified(val staged: Int) : TuneWriteResult
