package com.ixlalin.protocol.store

/**
 * The value tier a field belongs to, decided by its id's band.
 */
enum class Scope {
    NODE,
    MACHINE,
    WHEEL,
    ;

    companion object {
        /** Map a field id to its [Scope], derived from its band. `null` for an id in no scoped
         * band. */
        fun of(fieldId: Int): Scope? = when {
            // Id 0x00 and ids above 0x7F fall in no band and map to null.
            fieldId in 0x01..0x1F -> NODE
            fieldId in 0x20..0x3F -> MACHINE
            fieldId in 0x40..0x7F -> WHEEL
            else -> null
        }
    }
}
