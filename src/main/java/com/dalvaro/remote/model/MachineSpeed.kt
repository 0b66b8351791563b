package com.dalvaro.remote.model

import kotlin.math.PI
import kotlin.math.abs

// Q12 fixed-point scale of the wheel rate.
private const val Q12 = 4096.0

// 50 telemetry windows per second.
private const val WINDOWS_PER_SECOND = 50.0

// Commutation edges per electrical revolution (3 phases × 2 edges).
private const val EDGES_PER_ELECTRICAL_REV = 6

// 1 mm/s = 0.0036 km/h.
private const val MM_PER_S_TO_KMH = 0.0036

/** km/h from one shaft's Q12 rate; a right-side wheel reads reversed. */
private fun kmh(
    rateQ12: Int,
    polePairs: Int,
    diameterMm: Int,
    right: Boolean,
): Double {
    // Example for a left wheel with rate 8192, 15 pole pairs and a 165 mm wheel: 8192/4096×50 =
    // 100, /90 ≈ 1.11, ×π×165 ≈ 576 mm/s ≈ 2.07 km/h.
    val wheelRevsPerSecond = (if (right) -rateQ12.toDouble() else rateQ12.toDouble()) / Q12 * WINDOWS_PER_SECOND
    val erevPerSecond = wheelRevsPerSecond / (polePairs * EDGES_PER_ELECTRICAL_REV)
    return erevPerSecond * PI * diameterMm * MM_PER_S_TO_KMH
}

/**
 * Machine speed for [boards] — [speedText] prints it. Returns a reading only
 * when every board resolves to a speed ([kmh]); those speeds are averaged.
 * Otherwise [SpeedReading.NoSpeed] naming the calibration keys that were not
 * read / are not set.
 */
fun machineSpeed(boards: List<SpeedFacts>): SpeedReading {
    // Returning early keeps average() off an empty list, which would give NaN.
    if (boards.isEmpty()) return SpeedReading.Silent
    // The sets drop a key repeated by boards that share a motor index, and keep first-seen order.
    val unread = LinkedHashSet<String>()
    val unset = LinkedHashSet<String>()
    fun need(v: Int?, k: String) {
        // Null means the key was not read. Zero or negative means it is not set.
        if (v == null) unread += k else if (v <= 0) unset += k
    }
    for (b in boards) {
        need(b.polePairs, SpeedReading.polePairs(b.motor))
        need(b.diameterMm, SpeedReading.wheelDiameter(b.motor))
        // Side is only checked for presence. Only 1 counts as right; any other value counts as
        // left.
        if (b.side == null) unread += SpeedReading.side(b.motor)
    }
    val speeds =
        boards
            .mapNotNull { b ->
                val p = b.polePairs?.takeIf { it > 0 } ?: return@mapNotNull null
                val d = b.diameterMm?.takeIf { it > 0 } ?: return@mapNotNull null
                val side = b.side ?: return@mapNotNull null
                kmh(b.wheelRateQ12, p, d, right = side == 1)
            }
    // One unresolved board fails the whole reading, and this branch always has at least one key
    // collected.
    return if (speeds.size == boards.size) SpeedReading.Kmh(speeds.average())
    else SpeedReading.NoSpeed(unread.toList(), unset.toList())
}

/** Magnitude only. */
fun speedText(shown: SpeedReading.Shown): String = when (shown) {
    is SpeedReading.Shown.Tenths -> "%.1f".format(abs(shown.kmh))
    is SpeedReading.Shown.Whole -> "${abs(shown.kmh)}"
}
