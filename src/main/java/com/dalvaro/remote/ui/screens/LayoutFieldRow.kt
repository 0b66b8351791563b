package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.LayoutState
import com.dalvaro.remote.R
import com.dalvaro.remote.model.LayoutRows
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary

fun layoutRowTag(key: Key): String = "layout_row_${key.fieldId}_${key.index}"

fun layoutChangeTag(key: Key): String = "layout_change_${key.fieldId}_${key.index}"

/** The text for [value] in [slot]'s row: a named choice by its label, anything else as
 *  [layoutValueText] shows it. */
@Composable
internal fun layoutShownText(slot: LayoutSlot, value: Value?, chip: Chip?): String =
    LayoutRows.forSlot(slot)?.choices?.find { (value as? Value.U8)?.v == it.value }
        ?.let { stringResource(it.label) }
        ?: layoutValueText(value, chip)

/**
 * One layout field: its label, the staged value (marked when it differs from the stored one or
 * was written), its caption, and Change, or Add motor on the first row of a motor that holds no
 * pin yet.
 */
@Composable
fun LayoutFieldRow(
    slot: LayoutSlot,
    state: LayoutState,
    editable: Boolean,
    addMotor: Boolean,
    onChange: () -> Unit,
) {
    val staged = state.staged?.let { slot.of(it) }
    val changed = staged != state.stored?.let { slot.of(it) }
    Row(Modifier.fillMaxWidth().testTag(layoutRowTag(slot.key)), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(layoutFieldLabel(slot), color = fg, style = MaterialTheme.typography.titleSmall)
            Text(
                if (slot.key in state.unread) stringResource(R.string.layout_field_unread)
                else layoutShownText(slot, staged, state.part),
                color = if (changed) primary else fgMuted,
            )
            if (slot.key in state.written) Text(stringResource(R.string.layout_written_mark), color = fgMuted)
            // Pins are offered from the chip's table, so without a known chip none can be picked.
            if (slot.isPin && state.part == null) {
                Text(stringResource(R.string.layout_row_part_unknown), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            }
            LayoutRows.forSlot(slot)?.note?.let {
                Text(stringResource(it), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        OutlinedButton(
            onClick = onChange,
            enabled = editable && slot.key !in state.unread,
            modifier = Modifier.testTag(layoutChangeTag(slot.key)),
            content = if (addMotor) addMotorButtonLabel else changeButtonLabel,
        )
    }
}
