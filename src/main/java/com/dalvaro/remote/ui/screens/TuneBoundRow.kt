package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneActions
import com.dalvaro.remote.TuneState
import com.dalvaro.remote.model.Editor
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.asLong
import com.dalvaro.remote.model.display
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import kotlin.math.roundToInt

/** A bound on a continuous scale: a `Slider` over the field's range, plus a typed entry. */
@Composable
internal fun BoundRow(state: TuneState, field: SetupField, armed: Boolean, actions: TuneActions) {
    // The cast throws unless this field's editor is an Editor.Range, so only range-edited fields
    // may be rendered here.
    val range = (field.editor as Editor.Range).range
    // Null until this bound has been read; a placeholder is shown meanwhile.
    val stored = state.bound(field.key)
    // Editable only while writable, not armed, and once the bound has been read.
    val enabled = state.writable && !armed && stored != null
    Panel(Modifier.testTag(tuneBoundTag(field.key))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(field.label), color = fg, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            Text(stored?.toString() ?: stringResource(R.string.tune_bound_unread), color = fg, style = MaterialTheme.typography.titleLarge)
        }
        BoundSlider(field, range, stored, enabled, actions)
        RangeNote(field)
        if (field.showDefault) Text(stringResource(R.string.setup_default, display(field.def.default)), color = fgMuted, style = MaterialTheme.typography.bodySmall)
        field.note?.let { Caption(it, field.noteArgs) }
        TakeEffect(field)
        // The stored Int is wrapped as an I16 value for the typed entry; it stays null while the
        // bound is unread.
        val storedValue = stored?.let { Value.I16(it) }
        // Entries that asLong cannot read as a number are dropped without calling setBound.
        Entry(field, storedValue, enabled) { v -> v.asLong()?.let { actions.setBound(field.key, it.toInt()) } }
    }
}

/**
 * The bound's continuous slider over the field's range. It is drag-local and writes only on release.
 */
@Composable
private fun BoundSlider(field: SetupField, range: LongRange, stored: Int?, enabled: Boolean, actions: TuneActions) {
    var dragging by remember { mutableStateOf(false) }
    // Holds the last dragged position; it is read only while dragging or at release, so its
    // initial 0 never reaches the knob or a write.
    val dragValue = remember { mutableFloatStateOf(0f) }
    // The stored value drives the knob; while the rider drags, the local value drives it until release.
    val shown = if (dragging) dragValue.floatValue else (stored ?: range.first.toInt()).toFloat()
    // While unread, the knob rests at the range's low end. The value is coerced into the range so
    // a stored bound outside it cannot be passed to the Slider. A release sends dragValue rounded
    // to the nearest integer, so 12.6 is written as 13.
    Slider(
        value = shown.coerceIn(range.first.toFloat(), range.last.toFloat()),
        onValueChange = {
            dragging = true
            dragValue.floatValue = it
        },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag(tuneBoundSliderTag(field.key)),
        onValueChangeFinished = {
            actions.setBound(field.key, dragValue.floatValue.roundToInt())
            dragging = false
        },
    )
}

/** The stable test tag for a bound's panel. */
fun tuneBoundTag(key: Key): String = "tune_bound_${key.fieldId}_${key.index}"

/** The stable test tag for a bound's slider. */
fun tuneBoundSliderTag(key: Key): String = "tune_bound_slider_${key.fieldId}_${key.index}"
