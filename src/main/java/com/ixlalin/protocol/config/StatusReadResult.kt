package com.ixlalin.protocol.config

/** Sealed outcome of a node status read. */
sealed interface StatusReadResult
