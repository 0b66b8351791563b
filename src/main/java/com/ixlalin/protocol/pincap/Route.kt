package com.ixlalin.protocol.pincap

/** A pin's requested signal routing. */
data class Route(val port: Int, val pin: Int, val func: Func, val sel: Int)
