package com.dalvaro.remote.model

/**
 * How a set of wheels is driven.
 */
enum class DriveMode {
    /** One wheel, alone. */
    SINGLE,

    /** Two wheels driven together. No turning. */
    BOUND,

    /** Two wheels, each its own: left and right. */
    DIFFERENTIAL,

    /** Two wheels driven through a leader board. */
    RIGID,
    /**
     * drivesBoth holds for every mode but SINGLE, while hasTurnAxis holds only for DIFFERENTIAL
     * and RIGID, so BOUND drives both wheels with no turn.
     */
    ;

    /** Whether two wheels move together at all. */
    val drivesBoth: Boolean
        get() = this != SINGLE

    /** Whether the stick's horizontal axis means something in this mode. */
    val hasTurnAxis: Boolean
        get() = this == DIFFERENTIAL || this == RIGID
}
