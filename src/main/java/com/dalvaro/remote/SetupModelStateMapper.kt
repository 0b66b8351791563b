package com.dalvaro.remote

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one Boolean for every upstream state, repeats included; an empty node list passes the
 * all-check.
 */
class SetupModelStateMapper(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SetupState> {
    override suspend fun emit(value: SetupState) {
        val state = value
        // True once attached, ride facts are read and every node is a classified non-motor-controller.
        collector.emit(state.attached != null
                && state.rideFactsRead
                && state.nodes.all { !it.isMotorController && it.nodeClass != null })
    }
}
