package com.dalvaro.remote.ble

import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState

/**
 * Pure link-state predicate.
 */
internal object DisconnectedState {

    /** `true` only for STATE_DISCONNECTED. */
    fun test(state: GattConnectionState): Boolean =
        state == GattConnectionState.STATE_DISCONNECTED
}
