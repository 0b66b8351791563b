package com.dalvaro.remote.model

import kotlin.comparisons.compareValuesBy

/** One wheel, as seen by the board: a node, and which of its motors. Ordered by node, then motor. */
data class Wheel(val node: Int, val motor: Int) : Comparable<Wheel> {
    /**
     * Sorts by node first; motor only breaks ties, so (1, 9) precedes (2, 0).
     */
    override fun compareTo(other: Wheel) = compareValuesBy(this, other, Wheel::node, Wheel::motor)
}
