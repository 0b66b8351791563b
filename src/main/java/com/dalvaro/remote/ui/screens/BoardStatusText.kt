package com.dalvaro.remote.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.board.BoardStatus
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Names
import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.ui.theme.CautionText
import com.dalvaro.remote.ui.theme.WarningText

/** The `testTag` a board-status line is rendered under — `status_entry_<address>_<index>`. */
fun statusEntryTag(address: Int, index: Int): String = "status_entry_${boardHex(address)}_$index"

/**
 * The board-status warning: for each failed entry of the board, one line that names the function
 * and the reason. When no entries are known but the cyclic fault word has bit 0x1000 set, a single
 * caution line says the configuration was not read.
 */
@Composable
fun ConfigLines(state: UiState, address: Int, ui: TelemetryUi?) {
    val style = MaterialTheme.typography.bodySmall
    val entries = state.boardStatus[address].orEmpty()
    // The tag index is the position in this list, not the entry's own index.
    entries.forEachIndexed { i, e ->
        WarningText(
            boardStatusLine(e),
            style = style,
            modifier = Modifier.testTag(statusEntryTag(address, i)),
        )
    }
    // A missing telemetry or cyclic frame counts as fault 0, so no caution line is shown.
    val fault = ui?.cyclic?.fault ?: 0
    // The infix `and` binds tighter than `!=`, so this tests `(fault and 0x1000) != 0`. The
    // caution line shows only when no entries are known, never alongside them.
    if (entries.isEmpty() && fault and 0x1000 != 0) {
        CautionText(stringResource(R.string.status_config_unread), style = style)
    }
}

/** One "function — reason" line of the board-status warning, in the driver's own words. */
@Composable
fun boardStatusLine(entry: BoardStatus.Entry): String =
    stringResource(R.string.status_config_line, statusFunction(entry), statusReason(entry))

/**
 * Name the function by field + index. Known pins read as their caption; any other field reads by
 * its name path when [Names] knows it, and otherwise is spelled out by number.
 */
@Composable
private fun statusFunction(entry: BoardStatus.Entry): String = when (entry.field) {
    Fields.MOTOR_GATE_HI_A.id -> stringResource(R.string.status_fn_gate, entry.index)
    Fields.MOTOR_HALL_A.id -> stringResource(R.string.status_fn_hall, entry.index)
    Fields.MOTOR_PHASE_A.id -> stringResource(R.string.status_fn_current, entry.index)
    Fields.LINK_TX.id -> stringResource(R.string.status_fn_link, entry.index)
    Fields.BOARD_BATTERY_PIN.id -> stringResource(R.string.status_fn_battery)
    Fields.IMU_SCL_PIN.id, Fields.IMU_MODEL.id -> stringResource(R.string.status_fn_imu)
    else -> {
        // The path is only asked for when Names knows the field; otherwise the line falls back to
        // the hex number and index.
        val path = if (Names.byId(entry.field) != null) Names.pathOf(Key(entry.field, entry.index)) else null
        path ?: stringResource(R.string.status_fn_unknown, hex(entry.field), entry.index)
    }
}

/**
 * Translate a reject reason. `NOT_UP` is further split on [BoardStatus.Entry.field] and the detail
 * value. An unrecognised code names both the code and the detail rather than guessing.
 */
@Composable
private fun statusReason(entry: BoardStatus.Entry): String = when (entry.reason) {
    BoardStatus.Reason.NOT_UP -> when {
        // Checked before the detail, so an IMU model entry reads as unknown model even when detail
        // is 0.
        entry.field == Fields.IMU_MODEL.id -> stringResource(R.string.status_reason_unknown_model)
        entry.detail == 0 -> stringResource(R.string.status_reason_no_answer)
        else -> stringResource(R.string.status_reason_not_up, entry.detail)
    }
    // A null reason means the code has no known Reason, so the raw code and detail are both shown.
    null -> stringResource(R.string.status_reason_unknown, entry.reasonCode, entry.detail)
}

/**
 * Pads to at least two hex digits: 10 gives "0x0A", and 300 gives "0x12C".
 */
fun hex(b: Int) = "0x%02X".format(b)
