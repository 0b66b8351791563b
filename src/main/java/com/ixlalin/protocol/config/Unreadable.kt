/*
 * IdentifyResult holding raw bytes; equality and hashing go by array content, not identity.
 */
package com.ixlalin.protocol.config

data class Unreadable(val payload: ByteArray) : IdentifyResult {

    override fun equals(other: Any?): Boolean = other is Unreadable && payload.contentEquals(other.payload)

    override fun hashCode(): Int = payload.contentHashCode()
}
