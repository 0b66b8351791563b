package com.dalvaro.remote

import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.DriveTargets

/**
 * Hydrate a [UiState] from the live connection-side flows and the
 * view model's local state.
 */
private fun uiStateFromConnection(
    state: ConnectionState,
    local: MainViewModel.LocalState,
    status: String,
    debug: Boolean,
): UiState = UiState(
    connection = state,
    armed = local.armed,
    throttleSpeed = local.throttleSpeed,
    steer = local.steer,
    engaged = local.engaged,
    status = status,
    debug = debug,
    selfDisarmed = local.selfDisarmed,
    simulateRider = local.simulateRider,
    // No recorded targets yet shows as no targets at all.
    driving = local.armedTargets ?: DriveTargets.NONE,
    faultDisarm = local.faultDisarm,
    latchHeld = local.latchHeld,
)
