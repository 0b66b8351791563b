package com.dalvaro.remote.ble

/**
 * Packet callback for [L3Session]. Delegates straight to
 * [BleIxlalinTransport.dispatchPacket].
 */
internal class PacketDispatch(private val transport: BleIxlalinTransport) : (ByteArray) -> Unit {
    override fun invoke(packet: ByteArray) {
        // Runs on the caller's thread; the packet array is passed on uncopied.
        this.transport.dispatchPacket(packet)
    }
}
