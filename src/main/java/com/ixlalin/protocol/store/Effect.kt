package com.ixlalin.protocol.store

/** The side effect applied when a value is written. */
enum class Effect {
    /**
     * Each FieldDef and IndexedFieldDef carries exactly one of these.
     */
    LIVE,
    ARM,
    BOOT,
    CLIENT,
}
