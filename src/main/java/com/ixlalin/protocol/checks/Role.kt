package com.ixlalin.protocol.checks

import com.ixlalin.protocol.pincap.Func
import com.ixlalin.protocol.pincap.FuncKind

/** What a pin group needs from its pin. */
sealed interface Role {
    /** A routed function of the given kind and channel. */
    data class Af(val kind: FuncKind, val ch: Int = 0) : Role {
        /** The [Func] of instance `n` that a pin must carry to satisfy this role. */
        fun func(n: Int): Func = Func(kind, n, ch)
    }

    /** The pin's own ADC channel. */
    data object Adc : Role

    /** The bus-voltage divider input; narrower than [Adc]. */
    data object DcLink : Role

    /** Placed by hand; any bonded GPIO qualifies. */
    data object Plain : Role
}
