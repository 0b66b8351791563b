package com.ixlalin.protocol.config

/** Sealed outcome of a config write or unstore. */
sealed interface ConfigWriteResult
