package com.ixlalin.protocol.store

/** The erased-entry tag. */
const val ERASED_TAG = 0
