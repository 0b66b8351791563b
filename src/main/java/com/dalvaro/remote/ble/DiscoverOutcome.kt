package com.dalvaro.remote.ble

import com.ixlalin.protocol.l3.WalkOutcome

/** The result of a walk or a rewalk of the bus. */
sealed interface DiscoverOutcome {
    /** The walk finished; [walk] names the boards found. */
    data class Found(val walk: WalkOutcome) : DiscoverOutcome

    /** No walk could run or finish: no link, the request slot was held, or no answer came. */
    data object Failed : DiscoverOutcome
}
