package com.dalvaro.remote.model

/**
 * The odometer reading at the last reset — the point the trip is measured from. Keyed by the
 * vehicle it was taken against, so a different vehicle never inherits the previous vehicle's reading.
 */
data class TripBaseline(val pick: String?, val millimetres: Long?) {
    /** The baseline as the odometer moves, against the vehicle its readings come from. */
    fun next(pick: String?, total: MachineTravel?): TripBaseline = TripBaseline(
        pick = pick,
        // A new vehicle's own total becomes the baseline; the old one's figure is dropped.
        millimetres = if (pick == this.pick) millimetres else null,
    ).let { b -> (total as? MachineTravel.Distance)?.let { b.copy(millimetres = minOf(it.millimetres, b.millimetres ?: it.millimetres)) } ?: b }

    /** Distance since the reset, or null when no such baseline exists yet. */
    fun trip(total: MachineTravel?): Long? =
        (total as? MachineTravel.Distance)?.let { t -> millimetres?.let { t.millimetres - it } }

    companion object {
        /**
         * Starts with no vehicle and no reading, so trip is null until next sees a Distance total;
         * that total becomes the baseline, giving a trip of zero.
         */
        val NONE = TripBaseline(pick = null, millimetres = null)
    }
}
