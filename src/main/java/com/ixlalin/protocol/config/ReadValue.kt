package com.ixlalin.protocol.config

import com.ixlalin.protocol.store.Value

/**
 * A value read from the board. [isDefault] flags a value that is its default rather than one that
 * was set.
 */
data class ReadValue(val value: Value, val isDefault: Boolean = false) : ConfigReadResult
