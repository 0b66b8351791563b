/*
 * Builds the dialog that edits one layout slot. layoutOptions decides what is offered: pin slots
 * get the pins that fit from the chip, named fields their choices, peripheral slots the instance
 * numbers the chip carries, and anything else null, which turns the dialog into number entry.
 * LayoutPinDialog keeps the pick or the typed text as local state keyed by the slot, compares the
 * result with the slot's staged value, and passes it to onSet only on Set, with null for Clear.
 * Without a known part it shows an explanation and Cancel only.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.board.BoardFields
import com.ixlalin.protocol.board.DEAD_TIME_MIN_DTG
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.board.candidates
import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.LayoutState
import com.dalvaro.remote.R
import com.dalvaro.remote.model.LayoutRows
import com.dalvaro.remote.ui.theme.fgMuted

/**
 * Tags for the dialog's buttons and its text entry; option rows take layoutOptionTag with their
 * index in the offered list.
 */
const val LAYOUT_SET_TAG = "layout_set"
const val LAYOUT_CANCEL_TAG = "layout_cancel"
const val LAYOUT_CLEAR_TAG = "layout_clear"
const val LAYOUT_ENTRY_TAG = "layout_entry"

fun layoutOptionTag(index: Int): String = "layout_option_$index"

/** Instance numbers looked for on a chip; its advanced timers go up to 7. */
private const val INSTANCES = 8

/**
 * The values offered for [slot]: the pins that fit it ([candidates]), a named field's choices, or
 * the instances of its peripheral the chip carries. Null for a number typed in (the dead time).
 */
internal fun layoutOptions(slot: LayoutSlot, fields: BoardFields, chip: Chip): List<Value>? {
    // A pin slot returns here in every case, even with no candidates, so it never falls through to
    // named choices or instances.
    if (slot.isPin) return candidates(slot, fields, chip)
    // A non-empty choice list wins and each choice goes out as a one-byte value; an empty list
    // falls through to the peripheral lookup.
    LayoutRows.forSlot(slot)?.choices?.takeIf { it.isNotEmpty() }?.let { c -> return c.map { Value.U8(it.value) } }
    // Takes the first group in Checks.GROUPS whose instance pair has this slot's key first and
    // uses its second as the peripheral; with no match the slot gets null, shown as a typed
    // number.
    val periph = Checks.GROUPS.firstNotNullOfOrNull { g -> g.instance?.takeIf { it.first == slot.key }?.second }
        ?: return null
    // Tries instances 0 through 7 and keeps those the chip's table has; a chip with instances 1
    // and 3 gives [U8(1), U8(3)], one with none an empty list.
    return (0 until INSTANCES).filter { periph.has(chip.table, it) }.map { Value.U8(it) }
}

/**
 * The pin dialog for [slot]: pick one of its options, or Clear when it holds a value, then Set;
 * Cancel leaves it. Without a known chip nothing can be offered, and the dialog says so.
 * [onSet] gets null for Clear.
 */
@Composable
fun LayoutPinDialog(
    slot: LayoutSlot,
    state: LayoutState,
    onSet: (Value?) -> Unit,
    onDismiss: () -> Unit,
) {
    val part = state.part
    // With no part nothing below runs, so no options are built and the only button dismisses.
    if (part == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.layout_part_unknown_title)) },
            text = { Text(stringResource(R.string.layout_row_part_unknown)) },
            confirmButton = {
                TextButton(onClick = onDismiss, modifier = Modifier.testTag(LAYOUT_CANCEL_TAG), content = dialogSecondCancelButtonLabel)
            },
        )
        return
    }
    // With nothing staged the slot is read from a default BoardFields.
    val fields = state.staged ?: BoardFields()
    val current = slot.of(fields)
    // Rebuilt only when slot, staged fields or part change, not on each pick or keystroke.
    val options = remember(slot, fields, part) { layoutOptions(slot, fields, part) }
    // Keyed on slot so the dialog for another slot starts from that slot's value; starting at
    // current keeps Set disabled until something changes.
    var picked by remember(slot) { mutableStateOf(current) }
    // The text box starts with the slot's byte value in decimal, or DEAD_TIME_MIN_DTG when the
    // slot holds no U8.
    var entry by remember(slot) { mutableStateOf(((current as? Value.U8)?.v ?: DEAD_TIME_MIN_DTG).toString()) }
    // A typed number stands for itself once it fits a byte.
    val typed = entry.toIntOrNull()?.takeIf { it in 0..0xFF }?.let { Value.U8(it) }
    // For typed entry the choice is the parsed number: "12" gives U8(12), while "256", "-1" or
    // empty give null. Set needs the choice to differ from current, and with typed entry it also
    // needs a valid number.
    val choice = if (options == null) typed else picked
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(layoutFieldLabel(slot)) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // A null list means number entry, an empty list means nothing fits, and otherwise
                // one radio row per option.
                when {
                    options == null -> OutlinedTextField(
                        value = entry,
                        onValueChange = { entry = it },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth().testTag(LAYOUT_ENTRY_TAG),
                    )
                    // Nothing can be picked here, though Clear below may still show when the slot
                    // holds a value.
                    options.isEmpty() -> Text(stringResource(R.string.layout_no_candidates), color = fgMuted)
                    else -> options.forEachIndexed { i, v ->
                        Option(layoutShownText(slot, v, part), picked == v, layoutOptionTag(i)) { picked = v }
                    }
                }
                // Clear shows only when the slot holds something and a list is offered; typed
                // entry has no Clear, since a null choice there means bad input.
                if (current != null && options != null) {
                    Option(stringResource(R.string.layout_clear), picked == null, LAYOUT_CLEAR_TAG) { picked = null }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSet(choice) },
                enabled = choice != current && (choice != null || options != null),
                modifier = Modifier.testTag(LAYOUT_SET_TAG),
                content = dialogSetButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag(LAYOUT_CANCEL_TAG), content = dialogCancelButtonLabel)
        },
    )
}

/**
 * The row and its radio both call onPick, so a tap anywhere on the row selects the option.
 */
@Composable
private fun Option(label: String, selected: Boolean, tag: String, onPick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onPick)
        Text(label)
    }
}
