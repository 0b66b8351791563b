package com.ixlalin.protocol.store

/** The value for "no port". */
const val NO_PORT: Int = 0xFF
