/*
 * Answers per-chip pin questions: whether a port pin is bonded out, which select value routes a
 * function to it, and which ADC channel and ADCs read it. Only the ADC queries check bonding
 * first.
 */
package com.ixlalin.protocol.pincap

class PinTable(
  val bonding: List<Int>,
  val routes: List<Route>,
  val adc: List<AdcInput>,
  /** Software-sensed phase pairs. */
  val sensePairs: List<Pair<Phase, Phase>>,
  val inputs: Inputs,
) {
  /**
   * Each port's entry is a pin bit mask, and a port past the list's end counts as mask 0. With
   * mask 3, bonded(3, 1) is true and bonded(3, 2) is false.
   */
  fun bonded(port: Int, pin: Int): Boolean =
    pin in 0..15 && port >= 0 && (bonding.getOrElse(port) { 0 } and (1 shl pin)) != 0

  fun sel(port: Int, pin: Int, func: Func): Int? =
    routes.firstOrNull { it.port == port && it.pin == pin && it.func == func }?.sel

  fun adcChannel(port: Int, pin: Int): Int? =
    if (!bonded(port, pin)) null else adc.firstOrNull { it.port == port && it.pin == pin }?.channel

  /**
   * Every bit asked for must be in the entry's mask. Mask 3 feeds ADC1 (2) but not ADC2 (4), and
   * adcs 0 matches any listed bonded pin.
   */
  fun feeds(port: Int, pin: Int, adcs: Int): Boolean =
    bonded(port, pin) && adc.any { it.port == port && it.pin == pin && (it.adcs and adcs) == adcs }

  fun hasTimer(n: Int): Boolean = routes.any { it.func == Func(FuncKind.GATE, n, 0) }
  fun hasUsart(n: Int): Boolean = routes.any { it.func == Func(FuncKind.TX, n) }
  fun hasI2c(n: Int): Boolean = routes.any { it.func == Func(FuncKind.SCL, n) }

  /**
   * Pairs are ordered, so (A to B) matches but (B to A) does not.
   */
  fun senses(first: Phase, second: Phase): Boolean = (first to second) in sensePairs
}
