/*
 * Maps each supported chip to its pin table and looks a chip up by text id or by link tag,
 * returning null when nothing matches.
 */
package com.ixlalin.protocol.pincap

import com.ixlalin.protocol.linkctl.ChipTag

enum class Chip(val id: String, val remaps: Boolean) {
  GD32F103C8("gd32f103c8", remaps = true),
  GD32F103RC("gd32f103rc", remaps = true),
  GD32F130C8("gd32f130c8", remaps = false),
  MM32SPIN05("mm32spin05", remaps = false);

  /**
   * The `when` covers every entry, so a new chip needs a table here before this compiles.
   */
  val table: PinTable
    get() = when (this) {
      GD32F103C8 -> GD32F103C8_TABLE
      GD32F103RC -> GD32F103RC_TABLE
      GD32F130C8 -> GD32F130C8_TABLE
      MM32SPIN05 -> MM32SPIN05_TABLE
    }

  companion object {
    fun fromId(id: String): Chip? = entries.firstOrNull { it.id == id }
    /**
     * No tag resolves to MM32SPIN05, so that chip can only be found through fromId.
     */
    fun forTag(tag: ChipTag): Chip? = when (tag) {
      ChipTag.F103C8 -> GD32F103C8
      ChipTag.F130C8 -> GD32F130C8
      ChipTag.F103RC -> GD32F103RC
      ChipTag.Unknown -> null
    }
  }
}
