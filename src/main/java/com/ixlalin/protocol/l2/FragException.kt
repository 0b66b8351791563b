/*
 * The two failures fragment can raise: more than 16 fragments, or zero chunk capacity.
 */
package com.ixlalin.protocol.l2

sealed class FragException(message: String) : Exception(message) {

    object PacketTooLarge : FragException("packet exceeds 16 fragments")

    object ZeroChunkCap : FragException("chunk capacity is 0")
}
