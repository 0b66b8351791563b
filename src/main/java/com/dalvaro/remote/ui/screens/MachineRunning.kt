/*
 * Turns per-board telemetry flags and cross-board setup disagreements into caution and warning
 * text. RunLines and runStatements both read the rearm and reboot flags of a TelemetryUi. RunLines
 * shows them as tagged text for one board, and runStatements builds a list of Statements for every
 * reporting board. MachineDifferences reads UiState.machineDifferences, where each entry is a
 * field key with values keyed by board address.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.model.display
import com.dalvaro.remote.ui.theme.CautionText
import com.dalvaro.remote.ui.theme.Tone
import com.dalvaro.remote.ui.theme.WarningText

/**
 * Small shared composables for the machine-level setup cards and the status readouts: the per-board
 * status lines (rearm/reboot), the run statements, and the machine-differs warning.
 */
internal const val MACHINE_DIFFER_TAG = "machine_differ"

/**
 * The tag embeds boardHex of the address so each board's rearm and reboot lines can be found
 * separately in UI tests.
 */
fun statusRearmTag(address: Int): String = "status_rearm_${boardHex(address)}"

fun statusRebootTag(address: Int): String = "status_reboot_${boardHex(address)}"

@Composable
fun RunLines(
    address: Int,
    telemetry: TelemetryUi,
) {
    val style = MaterialTheme.typography.bodySmall
    if (telemetry.rearm) {
        CautionText(stringResource(R.string.status_rearm), Modifier.testTag(statusRearmTag(address)), style)
    }
    if (telemetry.reboot) {
        CautionText(stringResource(R.string.status_reboot), Modifier.testTag(statusRebootTag(address)), style)
    }
}

@Composable
fun MachineDifferences(state: UiState) {
    val style = MaterialTheme.typography.bodySmall
    // An empty difference list shows the unread warning instead of nothing, so a tagged warning
    // appears in both branches.
    if (state.machineDifferences.isEmpty()) {
        WarningText(stringResource(R.string.setup_machine_differ_unread), Modifier.testTag(MACHINE_DIFFER_TAG))
    } else {
        WarningText(stringResource(R.string.setup_machine_differ_title), Modifier.testTag(MACHINE_DIFFER_TAG))
        for (difference in state.machineDifferences) {
            val (key, sides) = difference
            // A field without a SetupFields entry falls back to a raw label built from its hex
            // field id and its index.
            val label = SetupFields.forKey(key)?.let { stringResource(it.label) }
                ?: stringResource(R.string.setup_machine_differ_raw, hex(key.fieldId), key.index)
            // Sorting by address keeps the order of the sides stable. A board found by nodeAt is
            // named by nodeLabel, otherwise by its hex address.
            val sideList = sides.toSortedMap().entries.joinToString(", ") { (address, value) ->
                val who = state.nodeAt(address)?.let(::nodeLabel) ?: boardHex(address)
                "$who ${display(value)}"
            }
            WarningText(stringResource(R.string.setup_machine_differ_line, label, sideList), style = style)
        }
    }
}

@Composable
internal fun runStatements(state: UiState): List<Statement> = buildList {
    for (address in state.reporting) {
        // Boards without telemetry add no statement, and for each board the reboot statement comes
        // before the rearm one.
        val telemetry = state.telemetryOf(address) ?: continue
        val who = boardName(state, address, inline = true)
        if (telemetry.reboot) add(Statement(stringResource(R.string.ride_reboot, who), Tone.CAUTION))
        if (telemetry.rearm) add(Statement(stringResource(R.string.ride_rearm, who), Tone.CAUTION))
    }
}
