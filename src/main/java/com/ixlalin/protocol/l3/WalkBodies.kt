package com.ixlalin.protocol.l3

/**
 * The bodies of the attach and the walk. Every field is one byte.
 *
 * - NodeHello `[ver][kind]`: a guest asks to attach with `ver` [Walk.PROTO_VER] and `kind`
 *   [Walk.KIND_CONTROLLER], sent from [NO_ADDRESS] to [BROADCAST].
 * - Assign `[egress][addr]`: its receiver takes `addr` itself when `egress` is
 *   [Walk.EGRESS_SELF], else hands it to the unassigned neighbour on its port `egress`. The board
 *   answers a guest's hello with `Assign(EGRESS_SELF, guest)` to [NO_ADDRESS], where `guest` lies
 *   in [GUEST_FIRST]..[GUEST_LAST]; the walk sends `Assign(port, addr)` to a board.
 * - AssignAck `[status][addr]`: [Walk.STATUS_OK] or [Walk.STATUS_ERR] for `addr`. The guest
 *   acknowledges its own address to the board; a board acknowledges a neighbour's.
 * - ProbePorts: empty; the probed board answers with Ports.
 * - Ports `[n]` then `n` times `[kind][nb][addr]`: port kind ([Walk.PORT_UART], [Walk.PORT_BLE],
 *   [Walk.PORT_SWD]), the neighbour's state in the low bits of `nb` ([Walk.NB_STATE_MASK]:
 *   [Walk.NB_EMPTY], [Walk.NB_UNASSIGNED], [Walk.NB_ASSIGNED]) and its address when assigned.
 *
 * The attach is hello → Assign → AssignAck. The walk visits boards breadth-first from its probe
 * list: ProbePorts to each, Assign to every unassigned neighbour (the lowest board address not
 * yet known), and every assigned or newly acknowledged board neighbour joins the list.
 */
object WalkBodies {
  data class Hello(val ver: Int, val kind: Int) {
    fun encode(): ByteArray = byteArrayOf(ver.toByte(), kind.toByte())
  }

  data class Assign(val egress: Int, val addr: Int) {
    fun encode(): ByteArray = byteArrayOf(egress.toByte(), addr.toByte())
  }

  data class AssignAck(val status: Int, val addr: Int) {
    fun encode(): ByteArray = byteArrayOf(status.toByte(), addr.toByte())
  }

  data class Port(val kind: Int, val nb: Int, val addr: Int) {
    /** The neighbour's state, [Walk.NB_STATE_MASK] applied. */
    val state: Int get() = nb and Walk.NB_STATE_MASK
  }

  fun encodePorts(ports: List<Port>): ByteArray =
    byteArrayOf(ports.size.toByte()) +
      ports.flatMap { listOf(it.kind.toByte(), it.nb.toByte(), it.addr.toByte()) }

  /** Two-byte bodies, else null. */
  fun hello(p: ByteArray): Hello? = two(p)?.let { (a, b) -> Hello(a, b) }

  fun assign(p: ByteArray): Assign? = two(p)?.let { (a, b) -> Assign(a, b) }

  fun assignAck(p: ByteArray): AssignAck? = two(p)?.let { (a, b) -> AssignAck(a, b) }

  /** Null unless the body holds exactly the ports its count names. */
  fun ports(p: ByteArray): List<Port>? {
    if (p.isEmpty()) return null
    val n = u8(p, 0)
    if (p.size != 1 + PORT_LEN * n) return null
    return (0 until n).map { i -> Port(u8(p, 1 + PORT_LEN * i), u8(p, 2 + PORT_LEN * i), u8(p, 3 + PORT_LEN * i)) }
  }

  private const val PORT_LEN = 3

  private fun u8(p: ByteArray, at: Int): Int = p[at].toInt() and 0xFF

  private fun two(p: ByteArray): Pair<Int, Int>? = if (p.size == 2) u8(p, 0) to u8(p, 1) else null
}
