package com.dalvaro.remote.model

/** The column counts of the fault grid, and the lamp counts at which they step up. */
private const val FIVE_COLUMNS = 5

private const val FIVE_COLUMN_MAX = 10

private const val FOUR_COLUMNS = 4

private const val FOUR_COLUMN_MAX = 8

private const val SIX_COLUMNS = 6

/**
 * The lamps worth showing: every lamp lit in any of [words], plus every lamp that applies to the
 * heard [facts].
 */
fun shownLamps(
    facts: List<LampFacts>,
    words: Map<Int, Int>,
): List<FaultLamp> {
    // ORs every node's word; an empty map gives 0, leaving only the lamps that apply to facts.
    val lit = words.values.fold(0) { acc, bit -> acc or bit }
    return FaultLamp.entries.filter { it.bit and lit != 0 || applies(it, facts) }
}

private fun applies(
    lamp: FaultLamp,
    facts: List<LampFacts>,
): Boolean =
    when (lamp) {
        // Shown only when exactly two facts were heard.
        FaultLamp.LINK -> facts.size == 2

        FaultLamp.TILT, FaultLamp.IMU -> facts.any { it.imuFitted }

        FaultLamp.LATCH,
        FaultLamp.HALL,
        FaultLamp.CAL,
        FaultLamp.PERIOD,
        FaultLamp.ARM,
        -> facts.isNotEmpty()

        // These are shown only while lit.
        FaultLamp.LATCH_2, FaultLamp.MACHINE, FaultLamp.CONFIG -> false
    }

/**
 * The columns the grid fills, from the number of lamps shown.
 */
fun lampColumns(shown: Int): Int =
    when {
        // Example: 11 lamps give six columns, 9 or 10 give five, and 8 or fewer give four.
        shown > FIVE_COLUMN_MAX -> SIX_COLUMNS

        shown > FOUR_COLUMN_MAX -> FIVE_COLUMNS

        else -> FOUR_COLUMNS
    }
