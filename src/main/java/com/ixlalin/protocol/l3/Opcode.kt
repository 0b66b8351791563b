package com.ixlalin.protocol.l3

/**
 * The opcode space.
 */
enum class Opcode(val value: Int) {
  NodeHello(0x01),
  ProbePorts(0x02),
  Ports(0x03),
  Assign(0x06),
  AssignAck(0x07),
  Identify(0x08),
  Identity(0x09),
  StatusRead(0x0A),
  Status(0x0B),
  /** Read config values. */
  ConfigRead(0x30),
  /** Write config keys. */
  ConfigWrite(0x31),
  /** Config reply body. */
  ConfigResp(0x32),
  /** Write many config keys. */
  ConfigWriteMulti(0x33),
  /** Compact the config store. */
  ConfigCompact(0x36);

  /**
   * Linear scan where the first match wins, so values must stay unique. Unknown bytes give null.
   */
  companion object {
    /** Unknown → null. */
    fun fromU8(b: Int): Opcode? = entries.firstOrNull { it.value == b }
  }
}
