package com.dalvaro.remote.model

/**
 * One board's answer to the odometer.
 *
 * The firmware reports edges; with a wheel geometry they also become millimetres.
 */
sealed interface OdometerReading {
    /**
     * No wheel geometry for the board: only the edge count.
     */
    data class Edges(val edges: Long) : OdometerReading

    /**
     * The edge count together with the millimetres it converts to.
     */
    data class Travelled(val edges: Long, val millimetres: Long) : OdometerReading

    /** No odometer reading from the board. */
    data object Silent : OdometerReading
}
