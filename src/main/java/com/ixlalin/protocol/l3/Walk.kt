package com.ixlalin.protocol.l3

/**
 * The walk's wire constants.
 */

object Walk {
  /** The wire shape; the opcodes are carried as the raw `u8`. */
  const val PROTO_VER = 1
  /**
   * 53 = 0x35 and 52 = 0x34 are not in Opcode, so known() returns null; they travel as raw
   * opcodes.
   */
  const val OP_TUNE_READ = 53
  const val OP_TUNE_WRITE = 52

  // enumerant envelope
  const val KIND_CONTROLLER = 1
  const val KIND_PROBE = 2
  const val PORT_UART = 0
  const val PORT_BLE = 1
  const val PORT_SWD = 2

  // egress port meaning "this node itself"
  const val EGRESS_SELF = 255

  // neighbor_dir values
  const val NB_EMPTY = 0
  const val NB_UNASSIGNED = 1
  /**
   * NB_STATE_MASK (3) keeps the low two bits, enough for these three values 0..2.
   */
  const val NB_ASSIGNED = 2

  // mask for the neighbor state bits
  const val NB_STATE_MASK = 3

  // status result
  const val STATUS_OK = 0
  const val STATUS_ERR = 1

  // config status -> "how did it go"
  const val CFG_OK = 0
  const val CFG_BAD = 1
  const val CFG_UNKNOWN_KEY = 2
  const val CFG_TYPE_MISMATCH = 3
  const val CFG_STORE_ERR = 4
  const val CFG_ARMED = 5
  const val CFG_NO_SPACE = 7
  const val CFG_COMMIT_FAILED = 8
  const val CFG_DEFAULT = 9
  const val CFG_SECRET = 10

  // OP_IDENTIFY -> OP_IDENTITY body[0]: a board's class.
  const val CLASS_MOTOR = 1
  /**
   * Identity.decode accepts any byte here, so nodeClass may hold values outside these constants.
   */
  const val CLASS_BRIDGE = 2

  // OP_IDENTITY body[1]: a board's MCU.
  const val MCU_F10X = 1
  const val MCU_F1X0 = 2
  const val MCU_ESP32C3 = 3
}
