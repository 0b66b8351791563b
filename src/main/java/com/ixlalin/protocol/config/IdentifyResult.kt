package com.ixlalin.protocol.config

/** Sealed outcome of an Identify. */
sealed interface IdentifyResult
