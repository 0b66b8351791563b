/*
 * Exception type that carries only a message string.
 */
package com.ixlalin.protocol.l2

class SendException(message: String) : Exception(message)
