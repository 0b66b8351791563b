package com.ixlalin.protocol.checks

import com.ixlalin.protocol.store.Key

/** A pin field's key and whether its alternate function is given. */
data class PinForm(
    val key: Key,
    val afGiven: Boolean,
)
