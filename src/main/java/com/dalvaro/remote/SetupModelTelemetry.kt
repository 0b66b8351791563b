package com.dalvaro.remote

import com.dalvaro.remote.model.TelemetryUi

/**
 * Hands each telemetry update through to [SetupModel.onTelemetry] unchanged.
 */
internal suspend fun SetupModel.forwardTelemetry(map: Map<Int, TelemetryUi>) {
    // The map goes through as given, including empty maps; nothing is filtered or merged.
    onTelemetry(map)
}
