package com.ixlalin.protocol.config

import com.ixlalin.protocol.l3.Identity

/** The node described itself. */
data class Identified(val identity: Identity) : IdentifyResult
