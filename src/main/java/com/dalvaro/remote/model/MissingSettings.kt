/*
 * Builds the setup checklist by appending at most one wheel-size entry, one battery entry and one
 * current-calibration entry, in that order, so the list holds zero to three items.
 */
package com.dalvaro.remote.model

/**
 * The fleet's missing settings, in the order the checklist should read them: wheel size first, then the battery,
 * then the current calibration.
 */
fun missingSettings(
    speed: SpeedReading,
    speedFacts: List<SpeedFacts>,
    ringBoard: Int?,
    battery: BatteryReading,
    slotWheels: List<Pair<Wheel, CurrentReading>>,
    countsPerAmp: Map<Wheel, Int>,
): List<Missing> {
    val out = mutableListOf<Missing>()

    when (speed) {
        is SpeedReading.NoSpeed ->
            if (speed.unset.isNotEmpty()) {
                // Picks the lowest address, then motor, whose pole pairs or diameter is zero or
                // negative; a null counts as 1 and never matches. With boards 5 and 3 both at
                // diameter 0, board 3 is named; if none match, the board is null.
                val board =
                    speedFacts
                        .sortedWith(compareBy({ it.address }, { it.motor }))
                        .firstOrNull { (it.polePairs ?: 1) <= 0 || (it.diameterMm ?: 1) <= 0 }
                        ?.address
                // Unset wheel settings take precedence over unread ones, so only one wheel entry
                // is ever added.
                out += Missing(MissingSetting.WHEEL_SIZE, board)
            } else if (speed.unread.isNotEmpty()) {
                out += Missing(MissingSetting.WHEEL_READING, null)
            }
        else -> Unit
    }

    if (battery is BatteryReading.Unjudged) {
        out +=
            when (battery.why) {
                BatteryReading.Unjudged.Why.NO_CELLS ->
                    Missing(MissingSetting.CELLS, ringBoard)
                BatteryReading.Unjudged.Why.NO_CHEMISTRY ->
                    Missing(MissingSetting.CHEMISTRY_READING, ringBoard)
                BatteryReading.Unjudged.Why.UNKNOWN_CHEMISTRY ->
                    Missing(MissingSetting.CHEMISTRY_UNKNOWN, ringBoard)
            }
    }

    // Only the first wheel whose current is unscaled is reported.
    slotWheels.firstOrNull { it.second == CurrentReading.Unscaled }?.let { (wheel, _) ->
        out +=
            if (countsPerAmp[wheel] == null) {
                // With no counts per amp known for this wheel, the board must be read before the
                // current can be calibrated.
                Missing(MissingSetting.CURRENT_CAL_READING, wheel.node)
            } else {
                Missing(MissingSetting.CURRENT_CAL, wheel.node)
            }
    }

    return out
}
