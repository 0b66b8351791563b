package com.dalvaro.remote.model

import kotlin.math.roundToInt

/**
 * The battery as far as it can honestly be said, or the reason nothing can.
 */
sealed interface BatteryReading {
  /**
   * The fraction of full, saturating at both ends: a pack above full is full, not 104%.
   */
  data class Charge(val volts: Float, val fraction: Float, val low: Boolean) : BatteryReading {
    /**
     * A fraction from BatteryCurve lies in 0..1, so percent stays within 0..100.
     */
    val percent: Int get() = (fraction * PERCENT_SCALE).roundToInt()

    private companion object {
      const val PERCENT_SCALE = 100
    }
  }

  /** There is a voltage but it cannot be judged against a pack; [why] says what is missing. */
  data class Unjudged(val volts: Float, val why: Why) : BatteryReading {
    enum class Why { NO_CELLS, NO_CHEMISTRY, UNKNOWN_CHEMISTRY }
  }

  /** No voltage to read. */
  data object NoReading : BatteryReading
}
