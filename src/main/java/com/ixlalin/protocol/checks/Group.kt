package com.ixlalin.protocol.checks

import com.ixlalin.protocol.store.Key

/** A set of pins that must meet as one decision. */
class Group(
    val pins: List<Pair<PinSlot, Role>>,
    /** Instance field + the peripheral it must be, if the group names one. */
    val instance: Pair<Key, Periph>? = null,
    /** The group's remap field, if remap-capable. */
    val remap: Key? = null,
    /** Switch qualifying the group, if it is not unconditional. */
    val switch: Key? = null,
    /** Disambiguates groups reading the same switch. */
    val pick: Int? = null,
    /** Peripheral field the group goes through when that isn't one of its pins. */
    val via: Key? = null,
)
