/*
 * Renders one setup field as a panel with its label, what is known of its stored value, warnings,
 * notes, the outcome of its last write and an editor picked by the field's editor kind. FieldRow
 * only reads per-key entries from SetupState (values, writes, garbled, unread, floorOutside) and
 * passes user intent to SetupActions as edit or retry calls. While a write is sending, the editors
 * show the wanted value instead of the stored one. Input from Entry and Chips goes through
 * field.parse before it reaches actions.edit, so only parsed values are sent.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp

import com.ixlalin.protocol.store.Effect
import com.ixlalin.protocol.store.Type
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.FieldWrite
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupActions
import com.dalvaro.remote.SetupState
import com.dalvaro.remote.WriteState
import com.dalvaro.remote.model.Editor
import com.dalvaro.remote.model.FloorOutside
import com.dalvaro.remote.model.STR_MAX_BYTES
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.asLong
import com.dalvaro.remote.model.display
import com.dalvaro.remote.model.fitsOneWrite
import com.dalvaro.remote.ui.theme.Tone
import com.dalvaro.remote.ui.theme.CautionText
import com.dalvaro.remote.ui.theme.ToneText
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary

/**
 * Test tag on the battery floor warning, so tests can find it whichever message it shows.
 */
const val SETUP_FLOOR_OUTSIDE_TAG = "setup_floor_outside"

@Composable
fun FieldRow(
    field: SetupField,
    state: SetupState,
    armed: Boolean,
    editable: Boolean,
    actions: SetupActions,
) {
    val key = field.key
    val shown = state.values[key]
    val status = state.writes[key]

    Panel(Modifier.testTag(setupRowTag(key))) {
        Text(stringResource(field.label), color = fg, style = MaterialTheme.typography.titleSmall)

        Text(
            when {
                // The order matters: a stored value wins over the garbled and unread flags, so a
                // key that has a value and is also in garbled still shows the value.
                shown != null -> stringResource(R.string.setup_stored, display(shown))
                key in state.garbled -> stringResource(R.string.setup_garbled)
                key in state.unread -> stringResource(R.string.setup_unread)
                else -> stringResource(R.string.setup_not_read_yet)
            },
            color = fgMuted,
        )
        FloorWarning(field, state)

        if (field.showDefault) {
            Text(stringResource(R.string.setup_default, display(field.def.default)), color = fgMuted)
        }
        // The armed note shows only for fields that have an effect class; fields with a null
        // takesEffect never show it, even when armed.
        if (armed && field.takesEffect != null) {
            Text(stringResource(R.string.setup_row_armed), color = primary)
        }
        // The result row appears only once this key has an entry in state.writes.
        if (status != null) WriteResult(field, status, editable, actions)

        TakeEffect(field)
        field.note?.let { Caption(it, field.noteArgs) }
        RangeNote(field)

        // A pending write seeds the editors with status.want, so the chips and the entry box show
        // the value being sent rather than the older stored one.
        val value = if (status?.sending == true) status.want else shown
        // ReadOnly and Flow fields get no editor here, and Range and Generic fields share the same
        // text entry.
        when (val editor = field.editor) {
            Editor.ReadOnly -> Unit
            is Editor.Flow -> Unit
            is Editor.Chips -> Chips(field, editor, value, editable, actions)
            is Editor.Range, Editor.Generic -> Entry(field, value, editable) { actions.edit(field.key, it) }
        }
    }
}

/** Warns when the stored battery floor lies at or above full or below empty. */
@Composable
private fun FloorWarning(field: SetupField, state: SetupState) {
    // Every other field returns here before state is read.
    if (field != SetupFields.BATTERY_FLOOR) return
    // A null floorOutside means the floor is in range, so nothing is drawn.
    val out = state.floorOutside ?: return
    CautionText(
        stringResource(
            when (out) {
                FloorOutside.AT_OR_ABOVE_FULL -> R.string.setup_floor_above_full
                FloorOutside.BELOW_EMPTY -> R.string.setup_floor_below_empty
            },
        ),
        Modifier.testTag(SETUP_FLOOR_OUTSIDE_TAG),
    )
}

@Composable
private fun WriteResult(field: SetupField, status: FieldWrite, editable: Boolean, actions: SetupActions) {
    val (text, tone) = writeStatus(field, status)
    Row(verticalAlignment = Alignment.CenterVertically) {
        ToneText(text, tone, Modifier.weight(1f))
        // Retry is offered only for failed writes, and it is disabled while the screen is not
        // editable.
        if (status.failed) {
            TextButton(
                onClick = { actions.retry(field.key) },
                Modifier.testTag(setupRetryTag(field.key)),
                enabled = editable,
                content = SetupFieldRowLabels.retryButtonLabel,
            )
        }
    }
}

/**
 * The status text and tone for one field's write; a successful write to a boot-class field reads as
 * awaiting a restart rather than plainly written.
 */
@Composable
internal fun writeStatus(field: SetupField, status: FieldWrite): Pair<String, Tone> {
    // The boot class changes only the text of a Written state. Sending and failure texts are the
    // same for every field.
    val bootClass = field.takesEffect == Effect.BOOT
    // Any state other than Sending or Written counts as a failure, with its text from
    // writeFailureText and the warning tone.
    val (resId, tone) = when (val state = status.state) {
        WriteState.Sending -> R.string.setup_writing to Tone.MUTED
        WriteState.Written ->
            (if (bootClass) R.string.setup_write_awaiting_restart else R.string.setup_write_written) to Tone.PRIMARY
        else -> writeFailureText(state) to Tone.WARNING
    }
    // Only a Mismatch fills format arguments, the wanted value and the stored one, with "?" when
    // stored is null. Every other state uses its resource without arguments.
    val text = when (val state = status.state) {
        is WriteState.Mismatch ->
            stringResource(resId, display(status.want), state.stored?.let(::display) ?: "?")
        else -> stringResource(resId)
    }
    return text to tone
}

@Composable
fun TakeEffect(field: SetupField) {
    // Fields with no effect class return here and get no caption.
    val resId = when (field.takesEffect ?: return) {
        Effect.ARM -> R.string.setup_effect_arm
        Effect.BOOT -> R.string.setup_effect_boot
        Effect.CLIENT -> R.string.setup_effect_app
        Effect.LIVE -> R.string.setup_effect_live
    }
    Caption(resId)
}

/**
 * The chip row editor: each chip writes its parsed value on tap, and a stored value that matches none of
 * the choices is flagged instead of being shown as one of them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Chips(field: SetupField, editor: Editor.Chips, shown: Value?, editable: Boolean, actions: SetupActions) {
    // Chips compare numerically through asLong, so a stored 3 selects the chip whose value is 3. A
    // null shown value selects no chip.
    val wanted = shown?.asLong()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        editor.choices.forEach { choice ->
            FilterChip(
                selected = wanted == choice.value.toLong(),
                onClick = { field.parse(choice.value.toString())?.let { actions.edit(field.key, it) } },
                label = { Text(stringResource(choice.label)) },
                enabled = editable,
            )
        }
    }
    // For example, a stored 7 with choices 0, 1 and 2 selects no chip and shows this caution with
    // 7.
    if (wanted != null && editor.choices.none { it.value.toLong() == wanted }) {
        CautionText(stringResource(R.string.setup_choice_unknown, wanted.toString()))
    }
}

/** Caption with the editor's accepted range, plus its unset value when it has one. */
@Composable
fun RangeNote(field: SetupField) {
    // Editors other than Range return here with no caption.
    val editor = field.editor as? Editor.Range ?: return
    val (low, high) = editor.range.first.toString() to editor.range.last.toString()
    // Both range bounds are inclusive. A range of 0..100 with unset -1 gives the arguments "0",
    // "100", "-1", and without an unset value only "0" and "100" are passed.
    editor.unset?.let { Caption(R.string.setup_range_unset, listOf(low, high, it.toString())) }
        ?: Caption(R.string.setup_range, listOf(low, high))
}

/**
 * The manual value entry, seeded from the shown value. Input that does not parse, or a string too long
 * for a single write, is flagged before writing.
 */
@Composable
fun Entry(field: SetupField, shown: Value?, editable: Boolean, onSet: (Value) -> Unit) {
    // Keyed on shown, so a new read or a pending want resets the box to the display of that value
    // and drops unsent typing. A null shown value gives an empty box.
    var text by remember(shown) { mutableStateOf(shown?.let(::display) ?: "") }
    // Parsed on every recomposition, and null means the text is not a valid value for this field.
    val candidate = field.parse(text)

    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            enabled = editable,
            isError = text.isNotEmpty() && candidate == null,
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = { candidate?.let(onSet) },
            enabled = editable && candidate != null,
            content = SetupFieldRowLabels.setButtonLabel,
        )
    }
    // The message is picked only for non-empty text that fails to parse. A string field whose text
    // is over the single-write limit gets the too-long message, and any other failure gets the
    // generic invalid message.
    if (text.isNotEmpty() && candidate == null) {
        // A string has to fit into a single write.
        val tooLong = field.def.type == Type.Str && !fitsOneWrite(Value.Str(text))
        WarningText(
            if (tooLong) stringResource(R.string.setup_too_long, STR_MAX_BYTES)
            else stringResource(R.string.setup_invalid),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
