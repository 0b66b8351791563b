/*
 * Two flags a pin table carries for its extra inputs.
 */
package com.ixlalin.protocol.pincap

data class Inputs(val dcLink: Boolean, val brk: Boolean)
