package com.dalvaro.remote

import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.store.Value

/**
 * What the rider can do on the Layout screen.
 */
interface LayoutActions {
    /** Stage a value for this slot. */
    fun stage(slot: LayoutSlot, value: Value)

    /** Drop this slot's staged value. */
    fun revert(slot: LayoutSlot)

    /** Drop every staged edit. */
    fun revertAll()

    /** Clear this slot. */
    fun clear(slot: LayoutSlot)

    /** Write the staged edits to the board. */
    fun apply()

    /** Read the layout from the board again. */
    fun refresh()

    /** The notice has been seen; stop showing it. */
    fun dismissNotice()

    /** The Layout screen became visible. */
    fun onShown()

    /** The Layout screen was hidden. */
    fun onHidden()
}
