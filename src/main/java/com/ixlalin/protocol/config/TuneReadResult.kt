package com.ixlalin.protocol.config

/** Sealed outcome of a Tune read. */
sealed interface TuneReadResult
