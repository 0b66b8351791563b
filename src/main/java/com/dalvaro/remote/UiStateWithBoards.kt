package com.dalvaro.remote

import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.Wheel

/**
 * Everything learned about the boards: the roster, the selection, the
 * drive plan and telemetry, plus the per-board and per-wheel maps the
 * screens derive from the setup.
 */
private fun UiState.uiStateWithBoards(boards: MainViewModel.Boards): UiState {
    // While armed, keep the drive being ridden; otherwise show the
    // targets of the planned drive.
    val shownDrive = if (armed) driving else boards.drive.targets
    // Only motor controllers count here, in roster order, so every map and wheel list below
    // follows the order of boards.nodes.
    val controllers = boards.nodes.filter { it.isMotorController }.map { it.address }
    // Only controllers whose setup reports a motor count appear here. For example, controllers 1
    // and 2 with only 1 reporting two motors give {1=2}, and the wheels become (1,0), (1,1),
    // (2,0).
    val motorsByAddress = controllers
        .mapNotNull { address -> boards.setup.setupOf(address).motors?.let { address to it } }
        .toMap()
    // A controller with no known motor count is taken to drive one wheel.
    val wheels = controllers
        .flatMap { address -> (0 until (motorsByAddress[address] ?: 1)).map { Wheel(address, it) } }
    // Fields not set here, such as armed and driving, are kept from the receiver, so shownDrive
    // reads the state built from the connection.
    return copy(
        machine = boards.machine,
        nodes = boards.nodes,
        attached = boards.attached,
        selected = boards.selected,
        drive = boards.drive,
        turnAxis = boards.turnAxis,
        driving = shownDrive,
        telemetry = boards.telemetry,
        // Wheels without a known value are omitted.
        countsPerAmp = wheels
            .mapNotNull { wheel ->
                boards.setup.countsPerAmpOf(wheel.node, wheel.motor)?.let { wheel to it }
            }
            .toMap(),
        motorsByAddress = motorsByAddress,
        packCells = controllers
            .mapNotNull { address -> boards.setup.packCellsOf(address)?.let { address to it } }
            .toMap(),
        packChemistry = controllers
            .mapNotNull { address -> boards.setup.packChemistryOf(address)?.let { address to it } }
            .toMap(),
        wheelGeometry = controllers
            .mapNotNull { address -> boards.setup.wheelGeometryOf(address)?.let { address to it } }
            .toMap(),
        speedFacts = wheels.mapNotNull { wheel ->
            boards.telemetry[wheel.node]?.wheelRateOf(wheel.motor)?.let {
                // Wheels whose board has no telemetry or no rate for that motor are left out.
                boards.setup.speedFactsOf(wheel, it)
            }
        },
        controlSideFacts = wheelFacts(boards.setup, wheels, SetupFields.CONTROL_SIDE),
        batteryFloorFacts = rideFacts(boards.setup, controllers, SetupFields.BATTERY_FLOOR),
        imuModelFacts = rideFacts(boards.setup, controllers, SetupFields.IMU_MODEL),
        statuses = controllers
            .mapNotNull { address -> boards.setup.setupOf(address).status?.let { address to it } }
            .toMap(),
        machineDifferences = boards.setup.machineDifferences,
        currentLimitFacts = wheelFacts(boards.setup, wheels, SetupFields.MOTOR_CURRENT_LIMIT),
        waiver = boards.setup.riderWaiver(shownDrive.boards),
    )
}
