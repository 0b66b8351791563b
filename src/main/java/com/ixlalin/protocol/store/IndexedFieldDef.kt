package com.ixlalin.protocol.store

/**
 * A scalar field replicated once per actuator ([size] entries), with per-slot defaults.
 * Materialize one instance per slot with [at].
 */
data class IndexedFieldDef(
    val id: Int,
    val type: Type,
    val defaults: List<Value>,
    val effect: Effect,
) {
    /**
     * Checks every slot's default, so at(index) always builds a FieldDef whose own check passes.
     */
    init {
        for (d in defaults) require(d.kind() == type) { "a default of $defaults does not match type $type" }
    }

    /** The replication count. */
    val size: Int get() = defaults.size

    /** The field's scope tier, derived from [id]. */
    val scope: Scope? get() = Scope.of(id)

    /** Materialize the [FieldDef] for slot [index]. */
    fun at(index: Int): FieldDef = FieldDef(id, type, defaults[index], effect)
}
