/*
 * ConfigWriteResult that carries the single stored value after a write.
 */
package com.ixlalin.protocol.config

import com.ixlalin.protocol.store.Value

data class WriteVerified(val stored: Value) : ConfigWriteResult
