package com.dalvaro.remote

import com.ixlalin.protocol.store.Key

/**
 * Everything a tune page can ask of the drive.
 */
interface TuneActions {
    /** The page was shown, or hidden again. */
    fun onShown()
    fun onHidden()
    fun refresh()

    fun revert()
    /**
     * Clears TuneState.notice, which otherwise stays until this is called.
     */
    fun dismissNotice()

    /** Puts the board at [address] on screen. */
    fun selectTarget(address: Int)

    /** While the slider moves. */
    fun slide(key: Key, value: Int)

    /** On release. */
    fun slideEnd(key: Key, value: Int)

    fun setBound(key: Key, value: Int)

    fun save()
}
