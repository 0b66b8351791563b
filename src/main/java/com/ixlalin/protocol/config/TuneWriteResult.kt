package com.ixlalin.protocol.config

/** Sealed outcome of a Tune write. */
sealed interface TuneWriteResult
