/*
 * Names a pin function by kind and unit number; only the gate kinds include the channel in their
 * text.
 */
package com.ixlalin.protocol.pincap

data class Func(val kind: FuncKind, val n: Int, val ch: Int = 0) {
  override fun toString(): String = when (kind) {
    FuncKind.GATE -> "Gate($n, $ch)"
    FuncKind.GATE_N -> "GateN($n, $ch)"
    FuncKind.TX -> "Tx($n)"
    FuncKind.RX -> "Rx($n)"
    FuncKind.SCL -> "Scl($n)"
    FuncKind.SDA -> "Sda($n)"
    FuncKind.BREAK -> "Break($n)"
  }
}
