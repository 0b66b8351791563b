package com.ixlalin.protocol.checks

import com.ixlalin.protocol.store.Key

/** One refusal: which rule refused, on which entry, and why. */
data class Refusal(val check: Check, val key: Key, val msg: String)
