package com.dalvaro.remote

import com.dalvaro.remote.ble.SelectedBoard
import com.dalvaro.remote.model.MachineTravel
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.model.machineOdometer
import com.dalvaro.remote.model.odometerReading

/** The machine's travel from every motor controller, keyed by the board's address. */
private fun odometry(
    setup: SetupState,
    tele: Map<Int, TelemetryUi>,
    board: SelectedBoard?,
): Pair<String?, MachineTravel> {
    // tele[id] is null for a controller with no telemetry. A reading is still taken, one per motor
    // controller in setup order.
    val travel = machineOdometer(setup.motorControllers.map { id ->
        tele[id].odometerReading(setup.wheelGeometryOf(id))
    })
    // Null when no board is selected.
    return board?.address to travel
}
