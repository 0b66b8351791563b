/*
 * Supplies elapsed milliseconds since boot, counting deep sleep, as a zero-argument function.
 */
package com.dalvaro.remote.ble

import android.os.SystemClock

/** Monotonic millisecond clock ([SystemClock.elapsedRealtime]). */
internal object MonotonicClock : Function0<Long> {
    override operator fun invoke(): Long = SystemClock.elapsedRealtime()
}
