package com.dalvaro.remote

import com.dalvaro.remote.model.TripBaseline

/**
 * The trip baseline, folded in from its own flow.
 */
private fun UiState.uiStateWithBaseline(baseline: TripBaseline?): UiState =
    copy(tripBaseline = baseline)
