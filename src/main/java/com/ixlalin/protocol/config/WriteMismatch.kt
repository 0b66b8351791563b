/*
 * ConfigWriteResult pairing the value written with the stored value, which may be null.
 */
package com.ixlalin.protocol.config

import com.ixlalin.protocol.store.Value

data class WriteMismatch(val wrote: Value, val stored: Value?) : ConfigWriteResult
