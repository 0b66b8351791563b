package com.dalvaro.remote

/**
 * A flag folded in from its own flow, kept apart from the board data.
 */
private fun UiState.uiStateWithFlag(flag: Boolean): UiState = copy(flag = flag)
