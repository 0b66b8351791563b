package com.dalvaro.remote.model

/**
 * The wheels a drive command may be addressed to, and how they are driven.
 */
data class DriveTargets(
    /** How this set is driven. */
    val mode: DriveMode,

    /** The wheels addressed; at most one for [DriveMode.SINGLE]. */
    val wheels: List<Wheel>,

    /** Differential's right wheel; null when the chosen mode does not single it out. */
    val right: Wheel? = null,

    /** Rigid's leader board; null when the chosen mode does not read one. */
    val leader: Int? = null,
) {
    init {
        // An empty wheel list is accepted in every mode.
        require(mode.drivesBoth || wheels.size <= 1) { "SINGLE addresses one wheel" }
        // Checked only for a non-empty list: a differential set then needs exactly two wheels,
        // with right one of them.
        require(mode != DriveMode.DIFFERENTIAL || wheels.isEmpty() || (right != null && right in wheels && wheels.size == 2)) {
            "DIFFERENTIAL needs its right wheel among its two wheels"
        }
        // boards is a getter over wheels, so it can be read here though declared below; two wheels
        // on one node give one board.
        require(mode != DriveMode.RIGID || wheels.isEmpty() || (leader != null && leader in boards)) {
            "RIGID needs its leader among its boards"
        }
    }

    val boards: List<Int>
        get() = wheels.map { it.node }.distinct()

    companion object {
        /** Nothing to drive. */
        val NONE = DriveTargets(DriveMode.SINGLE, emptyList(), null, null)
    }
}
