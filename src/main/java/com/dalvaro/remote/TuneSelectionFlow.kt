/*
 * Turns setup states into Tune motor selections by wrapping each downstream collector before
 * collecting upstream.
 */
package com.dalvaro.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TuneSelectionFlow(private val upstream: Flow<SetupState>) : Flow<TuneSelection> {
    override suspend fun collect(collector: FlowCollector<TuneSelection>) {
        // Each collect call collects upstream again, using a new wrapper around the caller's
        // collector.
        upstream.collect(TuneSelectionCollector(collector))
    }
}
