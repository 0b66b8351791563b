package com.dalvaro.remote

import com.ixlalin.protocol.store.Key

/** One stored [key] on one [node]. */
internal data class Target(val node: Int, val key: Key)
