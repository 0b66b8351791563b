package com.dalvaro.remote.model

/** Which way the floor is out of range. */
enum class FloorOutside {
    AT_OR_ABOVE_FULL,

    BELOW_EMPTY,
}
