package com.ixlalin.protocol.checks

import com.ixlalin.protocol.pincap.PinTable

/** The kinds of peripheral an instance field may name. */
enum class Periph(val label: String) {
    /**
     * has() lists every kind without an else, so a new kind needs its own check.
     */
    TIMER("advanced timer"), USART("USART"), I2C("I2C");

    /** Whether the chip carries instance `n` of this kind. */
    fun has(t: PinTable, n: Int): Boolean = when (this) {
        TIMER -> t.hasTimer(n)
        USART -> t.hasUsart(n)
        I2C -> t.hasI2c(n)
    }
}
