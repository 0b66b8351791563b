package com.dalvaro.remote

import com.dalvaro.remote.model.NodeInfo

/**
 * What the target bar offers: the motor boards that can be tuned, and which one the tab is bound to.
 */
data class TuneSelection(
    val motors: List<NodeInfo> = emptyList(),
    /** The board the tab is bound to, or null when none is selected. */
    val selected: Int? = null,
)
