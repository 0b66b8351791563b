package com.dalvaro.remote.ble

import android.os.SystemClock

/** Monotonic millisecond clock for [L3Session] ([SystemClock.elapsedRealtime]). */
internal object SessionClock : Function0<Long> {
    /**
     * Counts from boot, including sleep; user clock changes cannot skew session timing.
     */
    override operator fun invoke(): Long = SystemClock.elapsedRealtime()
}
