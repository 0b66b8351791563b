package com.ixlalin.protocol.l3

/**
 * The walk's verdict.
 *
 * [boards] are the discovered boards; [entryAddr] is the board the controller enters through.
 */
data class WalkOutcome(
  val controllerAddr: Int,
  val entryAddr: Int?,
  val boards: List<Int>,
  /** the entry's config echo; null when absent */
  val configEcho: String? = null,
)
