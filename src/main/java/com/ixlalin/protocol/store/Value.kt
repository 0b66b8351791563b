package com.ixlalin.protocol.store

/**
 * A stored value, compared by value. Each variant reports its [Type] through [kind]; its wire form
 * is in `StoreWire.kt`.
 */
sealed interface Value {
    /** The [Type] this value is stored as. */
    fun kind(): Type

    data class U8(val v: Int) : Value {
        override fun kind() = Type.U8
    }

    data class U16(val v: Int) : Value {
        override fun kind() = Type.U16
    }

    data class U32(val v: Long) : Value {
        override fun kind() = Type.U32
    }

    data class I16(val v: Int) : Value {
        override fun kind() = Type.I16
    }

    data class I32(val v: Int) : Value {
        override fun kind() = Type.I32
    }

    data class Bool(val v: Boolean) : Value {
        override fun kind() = Type.Bool
    }

    data class Str(val v: String) : Value {
        override fun kind() = Type.Str
    }

    /** A plain GPIO; [port] is [NO_PORT] when no pin is set. */
    data class Pin(val port: Int, val pin: Int) : Value {
        override fun kind() = Type.Pin
    }

    /** A pin carrying a routed function: [af] is its alternate function (or 0 where the chip remaps). */
    data class PinAf(val port: Int, val pin: Int, val af: Int) : Value {
        override fun kind() = Type.PinAf
    }

    /** A pin read through ADC channel [adc]. */
    data class PinAdc(val port: Int, val pin: Int, val adc: Int) : Value {
        override fun kind() = Type.PinAdc
    }
}
