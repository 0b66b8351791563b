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
        // True once attached, ride facts are read and every node is a classified non-motor-controller.
        collector.emit(value.attached != null
                && value.rideFactsRead
                && value.nodes.all { !it.isMotorController && it.nodeClass != null })
    }
}
