package com.dalvaro.remote.model

/**
 * The on-deck tab's left and right positions; either may be empty.
 */
data class RideSlots(val left: RideSlot?, val right: RideSlot?) {
    /**
     * Left always comes before right.
     */
    val all: List<RideSlot> get() = listOfNotNull(left, right)

    /**
     * When both slots share the address, this returns left.
     */
    fun of(address: Int): RideSlot? = all.firstOrNull { it.address == address }

    /** True when both positions belong to [address]. */
    fun both(address: Int): Boolean = all.size == 2 && all.all { it.address == address }

    companion object {
        val NONE = RideSlots(left = null, right = null)
    }
}
