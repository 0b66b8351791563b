package com.dalvaro.remote

import com.dalvaro.remote.model.TelemetryUi

/** The Boards screen's state from the setup, its telemetry and the flag. */
private fun boards(
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
    confirmed: Boolean,
): MainViewModel.Boards = MainViewModel.Boards(
    setup.attached, setup.nodes, setup.selectedMotor, setup.machine,
    setup.driveInForce(confirmed), confirmed, setup, telemetry,
)
