package com.dalvaro.remote.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.R
import com.dalvaro.remote.model.CurrentReading
import com.dalvaro.remote.model.machineSupplyAmps
import com.dalvaro.remote.ui.theme.fgMuted

/** Width of a board tag column — wide enough for the right figures column to line up. */
private val BOARD_TAG_WIDTH = 76.dp

/**
 * The almost-correct current figures.
 *
 * One row per board with that board's own motor and supply draw. With more than one
 * board, a derived machine-total supply current follows; a lone board shows no total.
 *
 * The almost-correct note is shown under the figures. When the machine total can't be
 * computed, an explicit placeholder is rendered rather than a partial total.
 */
@Composable
fun CurrentSection(rows: List<Pair<String, CurrentReading>>) {
    // The spacer goes before every row but the first, so the gap sits only between rows and never
    // above the list.
    rows.forEachIndexed { index, (tag, reading) ->
        if (index > 0) Spacer(Modifier.height(4.dp))
        BoardCurrent(tag, reading)
    }
    // The total row appears only with two or more boards, since a lone board's supply figure
    // already is the machine figure. An empty list renders just the note.
    if (rows.size > 1) {
        Spacer(Modifier.height(4.dp))
        // The machine figure is the total supply draw across the boards.
        MachineCurrent(machineSupplyAmps(rows.map { it.second }))
    }
    // The note is always rendered, even when there are no rows.
    Spacer(Modifier.height(8.dp))
    Text(
        text = stringResource(R.string.telemetry_current_note),
        color = fgMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * One labelled row: the board's tag, then its two figures or the reason they are absent.
 */
@Composable
private fun BoardCurrent(tag: String, reading: CurrentReading) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed tag width keeps each figure column aligned across board rows and the machine
        // row, which uses the same width.
        Text(
            text = tag,
            color = fgMuted,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.width(BOARD_TAG_WIDTH),
        )
        // Every CurrentReading case needs its own branch here, so no board row is left without
        // text beside its tag.
        when (reading) {
            is CurrentReading.Amps -> Text(
                // Name each figure: the motor current and the board's own supply current.
                text = stringResource(R.string.telemetry_current_value, reading.motor, reading.supply),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            // No figure available: say why instead.
            CurrentReading.Silent -> NoFigure(R.string.telemetry_current_silent)
            CurrentReading.MotorsOff -> NoFigure(R.string.telemetry_current_motors_off)
            CurrentReading.Coasting -> NoFigure(R.string.telemetry_current_coasting)
            CurrentReading.Unscaled -> NoFigure(R.string.telemetry_current_unscaled)
        }
    }
}

/**
 * amps is the machine supply total, or null when it couldn't be computed.
 */
@Composable
private fun MachineCurrent(amps: Float?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.telemetry_current_machine),
            color = fgMuted,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.width(BOARD_TAG_WIDTH),
        )
        if (amps == null) {
            // Partial data: no partial total is ever shown.
            NoFigure(R.string.telemetry_current_machine_incomplete)
        } else {
            Text(
                text = stringResource(R.string.telemetry_current_machine_value, amps),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** A row's absent figure — muted, so an honest "not a number" never reads as a value. */
@Composable
private fun NoFigure(textRes: Int) {
    Text(
        text = stringResource(textRes),
        color = fgMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
