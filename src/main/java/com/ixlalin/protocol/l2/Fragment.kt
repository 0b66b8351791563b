/*
 * Splits a packet into at most 16 chunks of chunkCap bytes. Each chunk is emitted with a header
 * holding its index, the pid's low three bits and a more flag that is set on every chunk except
 * the last. An empty packet still yields one empty final fragment.
 */
package com.ixlalin.protocol.l2

@Throws(FragException.PacketTooLarge::class, FragException.ZeroChunkCap::class)
fun fragment(packet: ByteArray, chunkCap: Int, pid: Int, emit: (FragHdr, ByteArray) -> Unit) {
    if (chunkCap == 0) throw FragException.ZeroChunkCap
    val pidMasked = pid and 0x07
    if (packet.isEmpty()) {
        emit(FragHdr(more = false, pid = pidMasked, fragIdx = 0), ByteArray(0))
        return
    }
    // Ceiling division: a 10-byte packet with chunkCap 4 gives 3 chunks of 4, 4 and 2 bytes.
    val count = (packet.size + chunkCap - 1) / chunkCap
    if (count > 16) throw FragException.PacketTooLarge
    var offset = 0
    var index = 0
    while (offset < packet.size) {
        val take = minOf(chunkCap, packet.size - offset)
        val chunk = packet.copyOfRange(offset, offset + take)
        emit(FragHdr(more = index + 1 < count, pid = pidMasked, fragIdx = index), chunk)
        offset += take
        index++
    }
}
