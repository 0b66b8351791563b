package com.ixlalin.protocol.store

/**
 * A scalar field's schema: its value type, default, and effect.
 *
 * @property id the field's numeric id.
 */
data class FieldDef(
    val id: Int,
    val type: Type,
    val default: Value,
    val effect: Effect,
) {
    /**
     * Rejects at construction a schema whose default could never be valid under its own declared
     * type.
     */
    init {
        require(default.kind() == type) { "default ${default.kind()} does not match type $type" }
    }

    /** The field's scope tier, derived from [id]. */
    val scope: Scope? get() = Scope.of(id)

    /**
     * A [Key] addressing this field at [index] (0 for a scalar). No scope check is performed.
     */
    fun key(index: Int = 0): Key = Key(id, index)
}
