package com.dalvaro.remote

import com.dalvaro.remote.model.FrameStats

/**
 * The per-board frame stats, folded in from their own flow.
 */
private fun UiState.uiStateWithFrames(frames: Map<Int, FrameStats>): UiState = copy(frames = frames)
