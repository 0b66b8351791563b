package com.ixlalin.protocol.store

/**
 * Address a value as (fieldId, index). A machine value uses [index] 0; a wheel value uses
 * [index] = slot.
 */
data class Key(val fieldId: Int, val index: Int)
