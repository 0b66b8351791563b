package com.dalvaro.remote

import com.dalvaro.remote.model.Wheel

/**
 * The sample's discovered wheel set, folded in from its own flow and
 * kept apart from the modelled board roster.
 */
private fun UiState.uiStateWithWheels(wheels: Set<Wheel>?): UiState = copy(sampleWheels = wheels)
