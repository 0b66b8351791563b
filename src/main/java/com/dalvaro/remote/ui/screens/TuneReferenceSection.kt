/*
 * Renders a tuning card for reference keys: a title, the joystick deadband state, an optional
 * armed notice, then one row for each entry in `state.referenceKeys`. Each row reads the staged
 * and flash values for its key from `state.gains` and offers two ways to change the value. The
 * slider reports rounded steps through `actions.slide` while dragging and commits through
 * `actions.slideEnd` on release. The typed entry commits straight through `actions.slideEnd`. A
 * row's index ties its key to `REFERENCE_LABELS`, `REFERENCE_NOTES` and the row's test tags by
 * position.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.BoardGains
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneActions
import com.dalvaro.remote.TuneState
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import kotlin.math.roundToInt

/** Joystick-deadband state indicator. */
const val TUNE_REFERENCE_STATE_TAG = "tune_reference_state"

/** Reference card root. */
const val TUNE_REFERENCE_TAG = "tune_reference"

/** Row for reference key at [index]. */
fun tuneReferenceRowTag(index: Int): String = "tune_reference_row_$index"

/** Slider for reference key at [index]. */
fun tuneReferenceSliderTag(index: Int): String = "tune_reference_slider_$index"

/** Numeric entry for reference key at [index]. */
fun tuneReferenceEntryTag(index: Int): String = "tune_reference_entry_$index"

/** Set button for reference key at [index]. */
fun tuneReferenceSetTag(index: Int): String = "tune_reference_set_$index"

/**
 * Lays out the whole reference section as sibling composables, so the caller supplies the
 * surrounding column; `armed` only toggles a notice and does not affect the rows.
 */
@Composable
fun Reference(
    state: TuneState,
    armed: Boolean,
    actions: TuneActions,
) {
    Text(
        stringResource(R.string.tune_reference_title),
        modifier = Modifier.testTag(TUNE_REFERENCE_TAG),
        color = fg,
        style = MaterialTheme.typography.titleMedium,
    )
    Caption(R.string.tune_reference_body)
    // `stickDead` has three states, and `null` means the deadband state has not been read yet.
    val dead = state.stickDead
    // Only the live state (`dead == false`) uses the full foreground colour; both dead and unread
    // use the muted colour.
    Text(
        stringResource(
            when (dead) {
                true -> R.string.tune_reference_dead
                false -> R.string.tune_reference_live
                null -> R.string.tune_reference_unread
            },
        ),
        modifier = Modifier.testTag(TUNE_REFERENCE_STATE_TAG),
        color = if (dead == false) fg else fgMuted,
        style = MaterialTheme.typography.titleSmall,
    )
    if (armed) {
        Text(stringResource(R.string.tune_reference_armed), color = primary)
    }
    // Each index is also used to read `REFERENCE_LABELS` and `REFERENCE_NOTES`, which hold two
    // entries each. More than two reference keys would make `ReferenceRow` index past their end.
    for (i in state.referenceKeys.indices) {
        ReferenceRow(state, i, actions)
    }
}

@Composable
private fun ReferenceRow(
    state: TuneState,
    index: Int,
    actions: TuneActions,
) {
    val key = state.referenceKeys[index]
    val gains = state.gains
    // A null staged value means the key has not been read yet; it shows the unread text and
    // disables both the slider and the entry.
    val value = gains.staged[key]
    // The range is inclusive at both ends. For example, min 0 and max 100 give `0..100`, and both
    // 0 and 100 are accepted.
    val range = gains.min(key)..gains.max(key)

    Panel(Modifier.testTag(tuneReferenceRowTag(index))) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(REFERENCE_LABELS[index]),
                modifier = Modifier.weight(1f),
                color = fg,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                value?.toString() ?: stringResource(R.string.tune_unread),
                color = fg,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        ReferenceSlider(state, key, index, value, range, actions)
        Caption(R.string.tune_reference_range, listOf("${range.first}", "${range.last}"))
        Caption(REFERENCE_NOTES[index])
        FlashLine(gains, key)
        // Typed values skip the intermediate `slide` calls and commit in one `slideEnd`, as a
        // slider release does.
        LiveEntry(
            staged = value,
            range = range,
            enabled = state.tunable && value != null,
            entryTag = tuneReferenceEntryTag(index),
            setTag = tuneReferenceSetTag(index),
            onSet = { actions.slideEnd(key, it) },
        )
    }
}

/**
 * While dragging, the slider shows its own value and reports each rounded step
 * through `slide`; on release the last value is committed through `slideEnd`.
 */
@Composable
private fun ReferenceSlider(
    state: TuneState,
    key: Key,
    index: Int,
    staged: Int?,
    range: IntRange,
    actions: TuneActions,
) {
    // This state is local to the slider. While `dragging` is false, the thumb follows `staged`, so
    // outside updates move it.
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // If `staged` is null, the thumb rests at `range.first`. Out-of-range values are clamped for
    // display only, so with `0..100` a staged value of 150 draws at 100.
    val sliderValue = (if (dragging) dragValue else (staged ?: range.first).toFloat())
        .coerceIn(range.first.toFloat(), range.last.toFloat())
    // Each change sets `dragging`, stores the raw float and sends it rounded: 12.6 sends 13. On
    // release, the last drag value is committed rounded before `dragging` is cleared, so the thumb
    // then returns to showing `staged`.
    Slider(
        value = sliderValue,
        onValueChange = { raw ->
            dragging = true
            dragValue = raw
            actions.slide(key, raw.roundToInt())
        },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        enabled = state.tunable && staged != null,
        modifier = Modifier.fillMaxWidth().testTag(tuneReferenceSliderTag(index)),
        onValueChangeFinished = {
            actions.slideEnd(key, dragValue.roundToInt())
            dragging = false
        },
    )
}

/** Live numeric entry + Set, range-validated. */
@Composable
fun LiveEntry(
    staged: Int?,
    range: IntRange,
    enabled: Boolean,
    entryTag: String,
    setTag: String,
    onSet: (Int) -> Unit,
) {
    // Keying `remember` on `staged` resets the text whenever the staged value changes, which
    // discards any unsent typing. A null `staged` gives empty text.
    var text by remember(staged) { mutableStateOf(staged?.toString().orEmpty()) }
    // `parsed` is null both for non-numbers and for out-of-range numbers. With `0..100`, the text
    // "150" parses but is rejected.
    val parsed = text.toIntOrNull()?.takeIf { it in range }
    // Empty text is not flagged as invalid, even though `parsed` is null and Set stays disabled.
    val invalid = text.isNotEmpty() && parsed == null

    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f).testTag(entryTag),
            enabled = enabled,
            isError = invalid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // Set passes only a range-checked value, and it is disabled whenever `parsed` is null.
        Button(
            onClick = { parsed?.let(onSet) },
            modifier = Modifier.testTag(setTag),
            enabled = enabled && parsed != null,
            content = TuneReferenceSectionLabels.setButtonLabel,
        )
    }
    if (invalid) {
        WarningText(
            stringResource(R.string.tune_reference_entry_invalid, "${range.first}", "${range.last}"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Last-committed flash value, and an unsaved mark. */
@Composable
fun FlashLine(
    gains: BoardGains,
    key: Key,
) {
    Row(verticalAlignment = Alignment.Top) {
        // A flash value not yet read shows the shared unread text inside the flash line.
        val flash = gains.flash[key]
        Text(
            stringResource(R.string.tune_flash, flash?.toString() ?: stringResource(R.string.tune_unread)),
            color = fgMuted,
        )
        // The unsaved mark depends only on `gains.unsaved(key)` and appears after the flash text.
        if (gains.unsaved(key)) {
            Text(" " + stringResource(R.string.tune_unsaved_mark), color = primary)
        }
    }
}

/** Label per reference key, paired with [REFERENCE_NOTES]. */
private val REFERENCE_LABELS: List<Int> =
    listOf(
        R.string.tune_reference_speed_max,
        R.string.tune_reference_speed_slew,
    )

/**
 * Note for each reference key, read by the same index as `REFERENCE_LABELS`; the two lists must
 * keep the same order.
 */
private val REFERENCE_NOTES: List<Int> =
    listOf(
        R.string.tune_reference_speed_max_note,
        R.string.tune_reference_speed_slew_note,
    )
