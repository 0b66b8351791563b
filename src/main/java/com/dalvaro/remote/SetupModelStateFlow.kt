/*
 * Maps each upstream SetupState to a Boolean by collecting upstream through SetupModelStateMapper
 * on every collect.
 */
package com.dalvaro.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetupModelStateFlow(private val upstream: Flow<SetupState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SetupModelStateMapper(collector))
    }
}
