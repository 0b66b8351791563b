/*
 * Pairs one port pin with its ADC channel and ADC bit mask.
 */
package com.ixlalin.protocol.pincap

data class AdcInput(val port: Int, val pin: Int, val channel: Int, val adcs: Int)
