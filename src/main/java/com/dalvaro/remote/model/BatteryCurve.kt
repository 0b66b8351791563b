package com.dalvaro.remote.model

import kotlin.ranges.IntRange

/**
 * What a pack voltage means, by chemistry, as a fraction of full.
 *
 * Each table holds per-cell centivolts at 0%, 10%, ... 100% of charge; between two rows the
 * fraction is interpolated linearly.
 */
object BatteryCurve {
  /** Per-cell discharge tables, keyed by chemistry code. */
  private val TABLES: Map<Int, IntArray> = mapOf(
    0 to intArrayOf(300, 345, 355, 362, 368, 374, 380, 388, 397, 407, 420),
    1 to intArrayOf(275, 350, 358, 363, 368, 373, 379, 386, 394, 402, 410),
    2 to intArrayOf(170, 215, 222, 226, 229, 232, 236, 240, 245, 252, 270),
  )

  /** At or below this fraction a charge reads as low. */
  const val LOW_FRACTION = 0.15f

  /**
   * The pack's [empty, full] voltage in centivolts, or null when no table backs that chemistry --
   * the range [floorOutsidePack] reads the floor against.
   */
  fun packCentivolts(cells: Int, chemistry: Int): IntRange? =
    TABLES[chemistry]?.let { it.first() * cells..it.last() * cells }

  /**
   * Where [volts] lands on this chemistry's curve, or null when no table backs that chemistry.
   */
  fun fraction(volts: Float, cells: Int, chemistry: Int): Float? {
    val table = TABLES[chemistry] ?: return null
    // Per-cell centivolts; e.g. 25.2 V over 6 cells gives 420, the top of table 0, so it reads 1.
    val perCell = volts * CENTIVOLTS_PER_VOLT / cells
    // Both ends saturate, so the index search below only runs strictly between the first and last
    // rows.
    if (perCell <= table.first()) return 0f
    if (perCell >= table.last()) return 1f
    // Since perCell is above the first row and below the last, i lies in 1..size-1 and i - 1 is
    // always valid.
    val i = table.indexOfFirst { it > perCell }
    val lower = table[i - 1]
    val upper = table[i]
    // Table 0 at 365: i = 4, lower 362, upper 368, giving (3 + 3/6) / 10 = 0.35.
    return (i - 1 + (perCell - lower) / (upper - lower)) / (table.size - 1)
  }

  private const val CENTIVOLTS_PER_VOLT = 100f
}

/**
 * Whether a floor voltage (in centivolts) lies outside the pack's range, or null when it lies inside
 * or when there is not enough known to say.
 */
fun floorOutsidePack(floor: Int?, cells: Int?, chemistry: Int?): FloorOutside? {
  // A floor of zero or below counts as not known, the same as null.
  if (floor == null || floor <= 0 || cells == null || cells <= 0 || chemistry == null) return null
  val range = BatteryCurve.packCentivolts(cells, chemistry) ?: return null
  return when {
    // Full is inclusive but empty is not: 6 cells of chemistry 0 span 1800..2520, so 2520 is
    // outside and 1800 is inside.
    floor >= range.last -> FloorOutside.AT_OR_ABOVE_FULL
    floor < range.first -> FloorOutside.BELOW_EMPTY
    else -> null
  }
}

/**
 * The one reading both the picture and the text draw from, so they cannot disagree about the same
 * numbers.
 */
fun batteryReading(telemetry: TelemetryUi?, packCells: Int?, chemistry: Int?): BatteryReading {
  val volts = telemetry?.batteryVolts ?: return BatteryReading.NoReading
  // Worked out only for a positive cell count, so fraction() never divides by zero.
  val fraction = chemistry?.let { c -> packCells?.takeIf { it > 0 }?.let { BatteryCurve.fraction(volts, it, c) } }
  return when {
    // Order matters: a null fraction means an unknown chemistry only once cells and chemistry are
    // both present.
    packCells == null || packCells <= 0 -> BatteryReading.Unjudged(volts, BatteryReading.Unjudged.Why.NO_CELLS)
    chemistry == null -> BatteryReading.Unjudged(volts, BatteryReading.Unjudged.Why.NO_CHEMISTRY)
    fraction == null -> BatteryReading.Unjudged(volts, BatteryReading.Unjudged.Why.UNKNOWN_CHEMISTRY)
    else -> BatteryReading.Charge(volts, fraction, low = fraction <= BatteryCurve.LOW_FRACTION)
  }
}
