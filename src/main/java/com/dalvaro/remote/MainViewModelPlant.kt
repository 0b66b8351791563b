package com.dalvaro.remote

import com.dalvaro.remote.model.TelemetryUi

/** Pairs the setup with its telemetry; the flag's value is not used. */
@Suppress("UNUSED_PARAMETER")
private fun plant(
    setup: SetupState,
    telemetry: Map<Int, TelemetryUi>,
    flag: Boolean,
): Pair<SetupState, Map<Int, TelemetryUi>> = setup to telemetry
