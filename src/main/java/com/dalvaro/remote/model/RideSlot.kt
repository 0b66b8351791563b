package com.dalvaro.remote.model

/** One ladder position on the on-deck tab. */
data class RideSlot(
    val wheel: Wheel,
    val side: SlotSide,
    /** The side came from the board's own report. */
    val bySide: Boolean,
    /** Another wheel in the list shares this wheel's node. */
    val twoMotor: Boolean = false,
) {
    /**
     * Two motors on one node share this address.
     */
    val address get() = wheel.node
}
