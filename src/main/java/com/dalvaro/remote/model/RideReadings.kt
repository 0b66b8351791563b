package com.dalvaro.remote.model

import com.ixlalin.protocol.store.Fields
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The on-deck tab's derived values: the slot map, the battery ring and the display text.
 */

/** Sort by wheel address and decide live positions from the reported sides. */
fun rideSlots(wheels: List<Wheel>, side: (Wheel) -> Int?): RideSlots {
    // Wheels are ordered by their own comparison, so the fallback gives left to the first wheel in
    // that order.
    val sorted = wheels.sorted()
    val sides = sorted.map { side(it)?.let(::sideOf) }
    // Empty input returns the shared NONE value.
    if (sorted.isEmpty()) return RideSlots.NONE
    // A lone wheel takes its reported side, or LEFT with bySide false when it reports none.
    if (sorted.size == 1) {
        val only = sorted.single()
        val chosen = sides.single()?.let { makeSlot(sorted, only, it, bySide = true) }
            ?: makeSlot(sorted, only, SlotSide.LEFT, bySide = false)
        return if (chosen.side == SlotSide.LEFT) RideSlots(left = chosen, right = null)
        else RideSlots(left = null, right = chosen)
    }
    // Report-based placement needs exactly two wheels reporting different sides. Otherwise the
    // first two in sort order take left and right, and any further wheels get no slot.
    if (sorted.size != 2 || null in sides || sides.toSet().size != 2)
        return RideSlots(
            makeSlot(sorted, sorted[0], SlotSide.LEFT, bySide = false),
            makeSlot(sorted, sorted[1], SlotSide.RIGHT, bySide = false),
        )
    // Both indices are found here, because the sides are exactly one LEFT and one RIGHT.
    val l = sides.indexOf(SlotSide.LEFT)
    val r = sides.indexOf(SlotSide.RIGHT)
    return RideSlots(
        makeSlot(sorted, sorted[l], SlotSide.LEFT, bySide = true),
        makeSlot(sorted, sorted[r], SlotSide.RIGHT, bySide = true),
    )
}

// A reported side of 1 is right; anything else is left.
private fun sideOf(value: Int): SlotSide =
    if (value == 1) SlotSide.RIGHT else SlotSide.LEFT

/**
 * The count runs over every wheel passed in, not only the ones given a slot.
 */
private fun makeSlot(all: List<Wheel>, wheel: Wheel, side: SlotSide, bySide: Boolean) =
    RideSlot(wheel, side, bySide, twoMotor = all.count { it.node == wheel.node } > 1)

/**
 * Rounds up, so any charge lights a segment: 1% gives 1, 10% gives 1, 11% gives 2, 100% gives 10,
 * and negatives give 0.
 */
fun litSegments(percent: Int) = (percent.coerceIn(0, PERCENT_FULL) + PERCENT_PER_SEGMENT - 1) / PERCENT_PER_SEGMENT

/**
 * The battery pair behind the top-bar ring: among the [reporting] nodes, the [BatteryReading.Charge]
 * with the lowest percent, ties going to the lowest address. Without any charge reading, the
 * lowest address's reading is returned, or [BatteryReading.NoReading] when nothing reports.
 */
fun ringReading(
    reporting: List<Int>,
    batteryOf: (Int) -> BatteryReading,
): Pair<Int?, BatteryReading> {
    // Sorting first makes ties go to the lowest address, because minByOrNull keeps the first
    // minimum.
    val sorted = reporting.sorted()
    return sorted
        .mapNotNull { address -> (batteryOf(address) as? BatteryReading.Charge)?.let { address to it } }
        .minByOrNull { (_, reading) -> reading.percent }
        ?: sorted.firstOrNull()?.let { it to batteryOf(it) }
        ?: (null to BatteryReading.NoReading)
}

/**
 * The low verdict for [reading]: a charge the firmware flagged low is low; otherwise the voltage,
 * rounded to centivolts, is low when it is at or below a positive [floorCentivolts].
 */
fun batteryLow(reading: BatteryReading, floorCentivolts: Int?): Boolean {
    // Without a reading, the battery is never low.
    if (reading == BatteryReading.NoReading) return false
    val volts = when (reading) {
        is BatteryReading.Unjudged -> reading.volts
        is BatteryReading.Charge -> {
            // The firmware flag wins whatever the voltage.
            if (reading.low) return true
            reading.volts
        }
        BatteryReading.NoReading -> return false
    }
    // A null, zero or negative floor turns the voltage check off.
    val floor = floorCentivolts?.takeIf { it > 0 } ?: return false
    // 36.004 V rounds to 3600 and is low against a floor of 3600.
    return (volts * CENTIVOLTS_PER_VOLT).roundToInt() <= floor
}

/** Motor current as a fraction of the current limit, clamped to 0..1. */
fun phaseFill(reading: CurrentReading, limitMa: Int?): Float? {
    // Readings other than Amps, or no limit, give no fill.
    val amps = reading as? CurrentReading.Amps ?: return null
    // The limit is held inside Fields.CURRENT_LIMIT_MA before dividing.
    val limit = limitMa?.toLong()?.coerceIn(Fields.CURRENT_LIMIT_MA) ?: return null
    // The sign is ignored: -7.5 A against 15000 mA fills 0.5.
    return (abs(amps.motor) * MA_PER_A / limit).coerceIn(0f, 1f)
}

/** A tilt in signed hundredths of a degree, as text in rounded tenths of a degree. */
fun angleText(centidegrees: Int): String {
    // Rounds the magnitude half up: 1234 gives 123, shown as "12.3"; 1235 gives 124.
    val tenths = (abs(centidegrees) + CENTI_PER_TENTH / 2) / CENTI_PER_TENTH
    // Values that round to zero, such as -4, print "0.0" with no minus sign.
    val sign = if (centidegrees < 0 && tenths != 0) "-" else ""
    return "${sign}${tenths / TENTHS}.${tenths % TENTHS}"
}

/** One board's lifetime odometer. */
fun totalKmText(millimetres: Long): String {
    val tenths = tenthsOfKm(millimetres)
    // From 10.0 km up, the value is rounded to whole km: 125 tenths print "13", while 99 tenths
    // print "9.9".
    return if (tenths >= WHOLE_FROM_TENTHS) ((tenths + TENTHS / 2) / TENTHS).toString()
    else "${tenths / TENTHS}.${tenths % TENTHS}"
}

/** One board's session trip. */
fun tripKmText(millimetres: Long): String {
    val tenths = tenthsOfKm(millimetres)
    return "${tenths / TENTHS}.${tenths % TENTHS}"
}

/**
 * Rounds half up and treats negatives as 0: 1_250_000 mm gives 13 tenths.
 */
private fun tenthsOfKm(millimetres: Long): Long =
    (millimetres.coerceAtLeast(0L) + MM_PER_TENTH_KM / 2) / MM_PER_TENTH_KM

/** The ring's scale from the available height: linear above a fixed part, never above 1.0. */
private const val SCALE_FIXED_DP = 64f
private const val SCALE_SPAN_DP = 212f

/**
 * Only the top is clamped: 170 dp gives (170 − 64) / 212 = 0.5, and heights under 64 dp give a
 * negative scale.
 */
fun ringScale(hDp: Float): Float = ((hDp - SCALE_FIXED_DP) / SCALE_SPAN_DP).coerceAtMost(1f)

/** How many ring segments a 0-100% reads as. */
const val RING_SEGMENTS = 10
/**
 * RING_SEGMENTS must divide 100 evenly, or 100% lights more than RING_SEGMENTS segments.
 */
private const val PERCENT_PER_SEGMENT = 100 / RING_SEGMENTS
private const val TENTHS = 10
private const val CENTI_PER_TENTH = 10
private const val PERCENT_FULL = 100
private const val CENTIVOLTS_PER_VOLT = 100f
/**
 * 100_000 mm is 0.1 km.
 */
private const val MM_PER_TENTH_KM = 100_000L
private const val WHOLE_FROM_TENTHS = 100L
private const val MA_PER_A = 1000f
