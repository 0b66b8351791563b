package com.ixlalin.protocol.config

/** Sealed outcome of a config read. */
sealed interface ConfigReadResult
