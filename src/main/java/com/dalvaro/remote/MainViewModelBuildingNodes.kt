package com.dalvaro.remote

import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.model.TelemetryUi

/**
 * Connected, attached, and every node with telemetry known, classified
 * and not a motor controller.
 */
private fun buildingNodes(
    conn: ConnectionState,
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
): Boolean =
    conn == ConnectionState.CONNECTED && setup.attached != null &&
        telemetry.keys.all { id ->
            val node = setup.nodeAt(id)
            // With no telemetry, all() is true, so only the connection and attachment decide.
            node != null && !node.isMotorController && node.nodeClass != null
        }
