/*
 * Sends and receives whole L2 frames and reports a frame capacity.
 */
package com.ixlalin.protocol.l2

interface Transport {

    fun frameCapacity(): Int

    fun sendL2Frame(l2: ByteArray)

    fun recvL2Frame(): ByteArray
}
