/*
 * Builds each chip's pin table from route and ADC lists made with small private helpers. A route
 * gives the select value that puts a function on a port pin. ADC entries number channels 0 to 7 on
 * port A, 8 and 9 on port B and 10 upward on port C. The two GD32F103 tables share base routes,
 * and the RC variant adds timer 7 and break functions.
 */
package com.ixlalin.protocol.pincap

// ADC peripheral bit masks.
const val ADC0 = 1
const val ADC1 = 2
const val ADC2 = 4

val SWD: List<Pair<Int, Int>> = listOf(0 to 13, 0 to 14)

// ── Remap vocabulary ────────────────────────────────────────────────────────

private fun route(port: Int, pin: Int, func: Func, sel: Int) = Route(port, pin, func, sel)
private fun adc(port: Int, pin: Int, channel: Int, adcs: Int) = AdcInput(port, pin, channel, adcs)
private fun gate(n: Int, ch: Int) = Func(FuncKind.GATE, n, ch)
private fun gateN(n: Int, ch: Int) = Func(FuncKind.GATE_N, n, ch)
private fun tx(n: Int) = Func(FuncKind.TX, n)
private fun rx(n: Int) = Func(FuncKind.RX, n)
private fun scl(n: Int) = Func(FuncKind.SCL, n)
private fun sda(n: Int) = Func(FuncKind.SDA, n)
private fun brk(n: Int) = Func(FuncKind.BREAK, n)

/**
 * One pin can carry several functions, such as (1, 6) as tx(0) and scl(0), and sel tells them
 * apart by func.
 */
private val F10X_ROUTES = listOf(
  route(0, 8, gate(0, 0), 0), route(0, 9, gate(0, 1), 0), route(0, 10, gate(0, 2), 0),
  route(1, 13, gateN(0, 0), 0), route(1, 14, gateN(0, 1), 0), route(1, 15, gateN(0, 2), 0),
  route(1, 6, tx(0), 1), route(1, 7, rx(0), 1), route(0, 2, tx(1), 0), route(0, 3, rx(1), 0),
  route(1, 10, tx(2), 0), route(1, 11, rx(2), 0),
  route(1, 6, scl(0), 0), route(1, 7, sda(0), 0), route(1, 10, scl(1), 0), route(1, 11, sda(1), 0),
)
/**
 * Appends timer 7 gate and inverted gate pins, plus break functions on (1, 12) and (0, 6).
 */
private val F10X_HD_ROUTES = F10X_ROUTES + listOf(
  route(2, 6, gate(7, 0), 0), route(2, 7, gate(7, 1), 0), route(2, 8, gate(7, 2), 0),
  route(0, 7, gateN(7, 0), 0), route(1, 0, gateN(7, 1), 0), route(1, 1, gateN(7, 2), 0),
  route(1, 12, brk(0), 0), route(0, 6, brk(7), 0),
)

// Port A pins 0..7, port B pins 0..1 and port C pins 0..5; the first four pins of ports A and C use `withAdc2`.
private fun gd32Adc(withAdc2: Int, rest: Int): List<AdcInput> = (0..7).map { adc(0, it, it, if (it < 4) withAdc2 else rest) } +
  listOf(adc(1, 0, 8, rest), adc(1, 1, 9, rest)) +
  (0..5).map { adc(2, it, 10 + it, if (it < 4) withAdc2 else rest) }

private val NO_INPUTS = Inputs(false, false)

private val PAIR_AB = listOf(Phase.A to Phase.B)

/**
 * Port 2's mask 0xe000 bonds only pins 13 to 15, and port 3's mask 3 bonds pins 0 and 1. Every ADC
 * pin uses mask 3, which is ADC0 plus ADC1.
 */
internal val GD32F103C8_TABLE = PinTable(
  bonding = listOf(0x0000ffff, 0x0000ffff, 0x0000e000, 0x00000003, 0, 0),
  routes = F10X_ROUTES,
  adc = gd32Adc(withAdc2 = 3, rest = 3),
  sensePairs = PAIR_AB,
  inputs = NO_INPUTS,
)

/**
 * With withAdc2 = 7, ADC2 can also read the first four pins of ports A and C.
 */
internal val GD32F103RC_TABLE = PinTable(
  bonding = listOf(0x0000ffff, 0x0000ffff, 0x0000ffff, 0x00000007, 0, 0),
  routes = F10X_HD_ROUTES,
  adc = gd32Adc(withAdc2 = 7, rest = 3),
  sensePairs = PAIR_AB + (Phase.B to Phase.C),
  inputs = Inputs(dcLink = true, brk = true),
)

/**
 * Uses its own select values and no tx(2) route, so hasUsart(2) is false. Port 5's mask 0xc3 bonds
 * pins 0, 1, 6 and 7, and each ADC input has only ADC0.
 */
internal val GD32F130C8_TABLE = PinTable(
  bonding = listOf(0x0000ffff, 0x0000ffff, 0x0000e000, 0x00000000, 0, 0x000000c3),
  routes = listOf(
    route(0, 8, gate(0, 0), 2), route(0, 9, gate(0, 1), 2), route(0, 10, gate(0, 2), 2),
    route(1, 13, gateN(0, 0), 2), route(1, 14, gateN(0, 1), 2), route(1, 15, gateN(0, 2), 2),
    route(1, 6, tx(0), 0), route(1, 7, rx(0), 0), route(0, 2, tx(1), 1), route(0, 3, rx(1), 1),
    route(1, 6, scl(0), 1), route(1, 7, sda(0), 1), route(1, 10, scl(1), 1), route(1, 11, sda(1), 1),
  ),
  adc = gd32Adc(withAdc2 = 1, rest = 1),
  sensePairs = PAIR_AB,
  inputs = NO_INPUTS,
)

/**
 * One function can sit on several pins with different select values, so tx(0) is on (1, 6) with 0
 * and on (1, 3) with 3. Port 3's mask 0xf bonds the scl(0) and sda(0) pins there. ADC channels 10
 * and 11 come from port B pins 3 and 4.
 */
internal val MM32SPIN05_TABLE = PinTable(
  bonding = listOf(0x0000ffff, 0x0000ffff, 0x0000e000, 0x0000000f, 0, 0),
  routes = listOf(
    route(0, 8, gate(0, 0), 2), route(0, 9, gate(0, 1), 2), route(0, 10, gate(0, 2), 2),
    route(1, 13, gateN(0, 0), 2), route(1, 14, gateN(0, 1), 2), route(1, 15, gateN(0, 2), 2),
    route(1, 6, tx(0), 0), route(1, 3, tx(0), 3), route(1, 7, rx(0), 0), route(1, 4, rx(0), 3),
    route(0, 2, tx(1), 1), route(1, 7, tx(1), 4), route(0, 3, rx(1), 1), route(0, 6, rx(1), 3),
    route(0, 15, rx(1), 1), route(1, 8, rx(1), 4),
    route(1, 6, scl(0), 1), route(1, 8, scl(0), 1), route(1, 10, scl(0), 1), route(3, 1, scl(0), 1),
    route(1, 7, sda(0), 1), route(1, 9, sda(0), 1), route(1, 11, sda(0), 1), route(3, 0, sda(0), 1),
  ),
  adc = (0..7).map { adc(0, it, it, 1) } + listOf(
    adc(1, 0, 8, 1), adc(1, 1, 9, 1), adc(1, 3, 10, 1), adc(1, 4, 11, 1),
  ),
  sensePairs = PAIR_AB,
  inputs = NO_INPUTS,
)
