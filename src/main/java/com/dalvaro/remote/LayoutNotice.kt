/*
 * Lists every notice the Layout screen can show as one sealed type, so an exhaustive when must
 * handle each case; the objects carry nothing, while the data classes carry details such as a key,
 * written and stored values, a refusal or a previous number.
 */
package com.dalvaro.remote

import com.ixlalin.protocol.checks.Refusal
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/**
 * Notices shown on the Layout screen.
 */
sealed interface LayoutNotice {

    data object ChipUnknown : LayoutNotice

    data class Garbled(val key: Key) : LayoutNotice

    data class Unanswered(val key: Key) : LayoutNotice

    /**
     * Both values are nullable, so either side of the comparison may be absent.
     */
    data class Mismatch(val key: Key, val wrote: Value?, val stored: Value?) : LayoutNotice

    data class CheckRefused(val refusal: Refusal) : LayoutNotice

    data class BoardChanged(val previous: Int) : LayoutNotice

    data class BoardRefused(val key: Key, val refusal: CfgRefusal) : LayoutNotice

    data object ReadOnlyWhileArmed : LayoutNotice

    data object SlotBusy : LayoutNotice

    data object NotAttached : LayoutNotice

    data object NotRead : LayoutNotice
}
