/*
 * Function kinds that routes and Func values can name.
 */
package com.ixlalin.protocol.pincap

enum class FuncKind { GATE, GATE_N, TX, RX, SCL, SDA, BREAK }
