package com.dalvaro.remote

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Emits false, then true a second later when the flag is set. */
private suspend fun FlowCollector<Boolean>.powerReset(heldZero: Boolean) {
    emit(false)
    // Without the flag, the collector sees only false.
    if (heldZero) {
        delay(1_000)
        emit(true)
    }
}
