package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalvaro.remote.R
import com.dalvaro.remote.model.MachineTravel
import com.dalvaro.remote.model.OdometerReading
import com.dalvaro.remote.model.machineOdometer
import com.dalvaro.remote.ui.theme.fgMuted

/** Travel below this reads in whole metres; at or above it, in kilometres. */
private const val MM_PER_KM = 1_000_000L
private const val MM_PER_METRE = 1_000L

/** Compose test tag for the whole travel section panel. */
const val TRAVEL_SECTION_TAG = "setup_travel"

/**
 * Board tags and the machine label share this width, so their values line up in one column.
 */
private val ODOMETER_TAG_WIDTH = 76.dp

/**
 * The odometer section: one odometer row per board in [rows], then the
 * machine row when more than one board is listed.
 */
@Composable
fun TravelSection(rows: List<Pair<String, OdometerReading>>) {
    // The readings are collected once and shared by the machine total and the caption check.
    val readings = rows.map { (_, reading) -> reading }
    Section(title = stringResource(R.string.setup_travel_title)) {
        Panel(modifier = Modifier.testTag(TRAVEL_SECTION_TAG)) {
            rows.forEach { (tag, reading) -> BoardOdometer(tag, reading) }
            // The machine total is only shown where there are boards to combine.
            if (rows.size > 1) {
                MachineOdometer(machineOdometer(readings))
            }
            // Shows the converted note only when some board has a distance and none has raw edges.
            // All-silent rows and empty rows get the plain note.
            Caption(
                if (readings.allConverted())
                    R.string.setup_travel_note_converted
                else
                    R.string.setup_travel_note,
            )
        }
    }
}

/**
 * True when at least one board reported a converted distance and none raw edges.
 */
private fun List<OdometerReading>.allConverted(): Boolean =
    any { it is OdometerReading.Travelled } && none { it is OdometerReading.Edges }

@Composable
private fun BoardOdometer(tag: String, reading: OdometerReading) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = tag,
            modifier = Modifier.width(ODOMETER_TAG_WIDTH),
            color = fgMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        when (reading) {
            is OdometerReading.Travelled -> Text(
                distance(reading.millimetres,
                    R.string.setup_travel_metres, R.string.setup_travel_kilometres),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            is OdometerReading.Edges -> Text(
                stringResource(R.string.setup_travel_value, reading.edges),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Silent has no `is` check because it is matched by equality as a single object.
            OdometerReading.Silent -> Text(
                stringResource(R.string.setup_travel_silent),
                color = fgMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun MachineOdometer(travel: MachineTravel?) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.setup_travel_machine),
            modifier = Modifier.width(ODOMETER_TAG_WIDTH),
            color = fgMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            when (travel) {
                // A null total is drawn in the muted colour, like a silent board.
                null -> stringResource(R.string.setup_travel_machine_incomplete)
                is MachineTravel.Distance -> distance(
                    travel.millimetres,
                    R.string.setup_travel_machine_metres,
                    R.string.setup_travel_machine_kilometres,
                )
                is MachineTravel.Edges ->
                    stringResource(R.string.setup_travel_machine_value, travel.edges)
            },
            color = if (travel == null) fgMuted else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Whole metres below a kilometre, kilometres at or above it. */
@Composable
private fun distance(millimetres: Long, metresRes: Int, kilometresRes: Int): String =
    if (millimetres < MM_PER_KM) {
        // Integer division truncates rather than rounds, so 999_999 mm reads as 999 m and never as
        // 1000 m, which belongs to the kilometre form.
        stringResource(metresRes, millimetres / MM_PER_METRE)
    } else {
        // Floating division keeps the fraction, so 1_500_000 mm is passed as 1.5.
        stringResource(kilometresRes, millimetres / MM_PER_KM.toDouble())
    }
