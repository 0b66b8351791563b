package com.ixlalin.protocol.board

/** Minimum dead-time (DTG) value. */
const val DEAD_TIME_MIN_DTG = 18
