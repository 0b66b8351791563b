package com.dalvaro.remote.model

/**
 * The editor a value is to be rendered as.
 */
sealed interface Editor {
    /** A plain editor with no range of its own. */
    data object Generic : Editor

    /**
     * A range plus an optional value outside it that means *unset*.
     */
    data class Range(val range: LongRange, val unset: Long? = null) : Editor {
        /**
         * unset passes even though it lies outside range; with unset null, only values in range
         * pass.
         */
        fun accepts(v: Long) =
            v in range || (unset != null && v == unset)
    }

    /**
     * An editor over [range].
     */
    data class Flow(val range: LongRange) : Editor

    /** A pick among [choices]. */
    data class Chips(val choices: List<Choice>) : Editor

    /**
     * A value shown but not edited.
     */
    data object ReadOnly : Editor
}
