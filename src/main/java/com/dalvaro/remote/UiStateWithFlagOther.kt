package com.dalvaro.remote

/**
 * A second flag folded in from its own flow, kept apart from the board
 * data like [uiStateWithFlag].
 */
private fun UiState.uiStateWithFlagOther(flag: Boolean): UiState = copy(flagOther = flag)
