package com.dalvaro.remote

import kotlinx.coroutines.delay

/**
 * While [attached] is true, waits three seconds and then re-runs [rewalk],
 * over and over. Does nothing when [attached] is false.
 */
internal suspend fun SetupModel.rewalkWhile(attached: Boolean) {
    // attached never changes inside the loop, so once true only cancellation, checked at delay,
    // ends it.
    while (attached) {
        delay(SetupModel.REWALK_INTERVAL_MS)
        rewalk()
    }
}
