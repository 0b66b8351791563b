package com.dalvaro.remote.model

/**
 * What the telemetry can support about the current.
 *
 * The amount is [Amps] or the reason there is none, never a plausible number standing in for a
 * missing one.
 */
sealed interface CurrentReading {
  /**
   * A measured figure. [motor] is the phase mean against the motor scale; [supply] is that figure
   * weighted by the duty command.
   */
  data class Amps(val motor: Float, val supply: Float) : CurrentReading

  /**
   * The board is in a measuring mode but the duty command is zero. An honest zero to show in place
   * of a dash.
   */
  data object Coasting : CurrentReading

  /**
   * The board's mode is not one in which it measures: the motors are off and read zero honestly.
   */
  data object MotorsOff : CurrentReading

  /**
   * A phase figure but no scale to read it against. Better shown as absent than as a number scaled
   * by zero.
   */
  data object Unscaled : CurrentReading

  /** The phase mean or the duty command has not produced a value. */
  data object Silent : CurrentReading
}

/**
 * The current for one motor of one board, read from its phase mean and duty command.
 */
fun currentReading(telemetry: TelemetryUi?, countsPerAmp: Int?, motor: Int = 0): CurrentReading {
  val phase = telemetry?.phaseMeanOf(motor)
  val pwm = telemetry?.dutyOnOf(motor)
  // The null test on telemetry is repeated so it smart-casts for the lines below.
  if (telemetry == null || phase == null || pwm == null) return CurrentReading.Silent
  // Checked before duty, so an off board reads MotorsOff whatever its duty command.
  if (telemetry.mode !in MEASURING_MODES) return CurrentReading.MotorsOff
  if (pwm == 0) return CurrentReading.Coasting
  // The scale is tested last, so off or coasting boards still read zero without one.
  if (countsPerAmp == null || countsPerAmp <= 0) return CurrentReading.Unscaled
  val amps = phase / countsPerAmp.toFloat()
  // Phase 450 at 30 counts per amp gives 15 A motor; duty 1125 gives 7.5 A supply.
  return CurrentReading.Amps(motor = amps, supply = pwm * amps / DUTY_FULL_SCALE)
}

/**
 * Supply draw for the whole machine, or null when it cannot be said.
 *
 * [CurrentReading.MotorsOff] and [CurrentReading.Coasting] count as zero; [CurrentReading.Silent]
 * and [CurrentReading.Unscaled] make the whole sum null, so a zero never stands beside a board whose
 * draw is unknown.
 */
fun machineSupplyAmps(boards: List<CurrentReading>): Float? {
  var total = 0f
  for (reading in boards) {
    when (reading) {
      is CurrentReading.Amps -> total += reading.supply
      CurrentReading.MotorsOff, CurrentReading.Coasting -> Unit
      // One unknown board voids the whole sum at once.
      CurrentReading.Silent, CurrentReading.Unscaled -> return null
    }
  }
  // An empty list sums to 0.
  return total
}

/** The modes in which a board measures its phase current. */
private val MEASURING_MODES = setOf(BoardMode.INIT, BoardMode.READY, BoardMode.RUN)

/**
 * The duty command that means full drive: `supply = motor * duty / DUTY_FULL_SCALE`.
 */
private const val DUTY_FULL_SCALE = 2250f
