package com.dalvaro.remote

import kotlinx.coroutines.flow.FlowCollector

/** Maps each setup state to the Tune screen's motor selection. */
class TuneSelectionCollector(private val collector: FlowCollector<TuneSelection>) : FlowCollector<SetupState> {
    override suspend fun emit(value: SetupState) {
        // One selection per setup state. Non-motor nodes are dropped and their order is kept.
        val tune = TuneSelection(
            motors = value.nodes.filter { it.isMotorController },
            selected = value.selectedMotor,
        )
        collector.emit(tune)
    }
}
