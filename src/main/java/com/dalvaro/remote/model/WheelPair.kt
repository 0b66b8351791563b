package com.dalvaro.remote.model

/** A value for each of a node's two motors: [left] and [right]. */
data class WheelPair(val left: Int, val right: Int) {
    /** [left] minus [right]. */
    val difference: Int get() = left - right
}
