package com.dalvaro.remote.model

/**
 * Silent when there is no telemetry or no edge count. With a geometry, the edges are also
 * converted to millimetres.
 */
fun odometerReading(
    telemetry: TelemetryUi?,
    geometry: WheelGeometry? = null,
): OdometerReading {
    val edges = telemetry?.odometerEdges ?: return OdometerReading.Silent
    return if (geometry == null) {
        OdometerReading.Edges(edges)
    } else {
        OdometerReading.Travelled(edges, geometry.millimetres(edges))
    }
}

/**
 * The machine's odometer: the mean across the boards, and the whole answer or none of it.
 *
 * Null when there are no boards or any board is silent. Millimetres only when every board has them; otherwise the
 * mean edge count.
 */
fun machineOdometer(boards: List<OdometerReading>): MachineTravel? {
    if (boards.isEmpty()) return null

    var edges = 0L
    var millimetres = 0L
    var exact = true
    for (b in boards) {
        when (b) {
            is OdometerReading.Travelled -> {
                edges += b.edges
                millimetres += b.millimetres
            }
            is OdometerReading.Edges -> {
                edges += b.edges
                // One board without millimetres drops the whole machine to edges.
                exact = false
            }
            // A board that does not answer makes the mean unknown, not zero.
            OdometerReading.Silent -> return null
        }
    }

    return if (exact) {
        // Integer mean: 1000 and 1003 mm on two boards give 1001.
        MachineTravel.Distance(millimetres / boards.size)
    } else {
        MachineTravel.Edges(edges / boards.size)
    }
}
