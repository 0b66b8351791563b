package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneActions
import com.dalvaro.remote.TuneState
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** How long a pending value that the staged value has not caught up with stays
 *  on screen before it is dropped. */
private const val PENDING_HOLD_MS: Long = 1500L

// Instrumentation tags. Derived from the index — never from a key, never a byte.
fun tuneStagedTag(index: Int): String = "tune_staged_$index"
fun tunePendingTag(index: Int): String = "tune_pending_$index"
fun tuneStepDownTag(index: Int): String = "tune_step_down_$index"
fun tuneStepUpTag(index: Int): String = "tune_step_up_$index"
fun tuneEntryTag(index: Int): String = "tune_entry_$index"
fun tuneSetTag(index: Int): String = "tune_set_$index"
fun tuneRowTag(index: Int): String = "tune_row_$index"
fun tuneSliderTag(index: Int): String = "tune_slider_$index"
fun tuneBackOffTag(index: Int): String = "tune_back_off_$index"

@Composable
fun GainRow(
    state: TuneState,
    index: Int,
    actions: TuneActions,
) {
    // The same index is used into state.keys and into GAIN_NAMES, GAIN_UNITS and GAIN_STEPS below,
    // so it must be valid for all four.
    val key = state.keys[index]
    val gains = state.gains
    val staged = gains.staged[key]
    val converging = gains.converging[key]
    val max = gains.max(key)
    // The controls are live only once a staged value has been read, so the zero fallback for base
    // only lets the controls render and is never sent.
    val tunable = state.tunable && staged != null

    // Value chosen locally (drag or step) and not yet cleared. Null when there is none.
    var pending by remember(state.address, key) { mutableStateOf<Int?>(null) }
    // Both states are keyed on address and key, so switching device or gain starts with no pending
    // value and no drag.
    var dragging by remember(state.address, key) { mutableStateOf(false) }

    // Drop the pending echo once it is no longer needed: at once when the staged
    // value matches it, otherwise after PENDING_HOLD_MS, so a change that never
    // lands does not stay on screen. Nothing is cleared mid-drag or mid-write.
    LaunchedEffect(pending, dragging, staged, state.writing) {
        val p = pending ?: return@LaunchedEffect
        // This returns without clearing. The effect reruns when dragging or writing flips back,
        // and the hold starts from there.
        if (dragging || state.writing) return@LaunchedEffect
        // A change that did land has obsoleted its own echo: clear it now so it
        // hands over to the value being confirmed rather than lingering.
        if (staged != null && p == staged) {
            pending = null
            return@LaunchedEffect
        }
        // A change to any effect key cancels this delay. Each new pending value or staged update
        // restarts the full 1500 ms hold.
        delay(PENDING_HOLD_MS)
        pending = null
    }

    // Pending is set before the write goes out, so the header shows the new value at once, before
    // any staged update arrives.
    val onStep = { v: Int ->
        pending = v
        actions.slideEnd(key, v)
    }

    Panel(modifier = Modifier.testTag(tuneRowTag(index))) {
        Header(index, staged, pending, converging != null)

        Caption(GAIN_UNITS[index])

        // What the stepper steps from: the drag value mid-drag, else the staged
        // (firmware-confirmed) value, else zero so the controls render and fail
        // closed before the first read lands.
        val base = pending ?: staged ?: 0

        // A drag sends slide on every change and slideEnd only on release. A release with no
        // pending value sends nothing.
        StepsAndSlider(
            index = index,
            max = max,
            base = base,
            enabled = tunable,
            onStep = onStep,
            onDrag = { v ->
                dragging = true
                pending = v
                actions.slide(key, v)
            },
            onRelease = {
                dragging = false
                pending?.let { actions.slideEnd(key, it) }
            },
        )

        // BackOff and LiveEntry reuse onStep, so their values also show as pending until staged
        // catches up or the hold ends.
        BackOff(index = index, staged = staged, max = max, enabled = tunable, onStep = onStep)

        // Typed entries are offered the full 0..max range, not the narrower slider span.
        LiveEntry(
            staged = staged,
            range = 0..max,
            enabled = tunable,
            entryTag = tuneEntryTag(index),
            setTag = tuneSetTag(index),
            onSet = onStep,
        )

        FlashLine(gains = gains, key = key)

        if (converging != null) {
            Text(
                text = stringResource(R.string.tune_converging_row, seconds(converging)),
                color = primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Header(index: Int, staged: Int?, pending: Int?, converging: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = GAIN_NAMES[index],
            color = fg,
            style = MaterialTheme.typography.titleMedium,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.tune_staged),
                color = fgMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The staged value is the firmware-confirmed one. It is never
                // replaced by a drag value — it only lands here once observed.
                Text(
                    text = staged?.toString() ?: stringResource(R.string.tune_unread),
                    color = fg,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.testTag(tuneStagedTag(index)),
                )
                if (converging) {
                    // Mark a gain that is still converging.
                    Text(
                        text = " " + stringResource(R.string.tune_converging_mark),
                        color = primary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // Pending value while it differs from the staged one.
                if (pending != null && pending != staged) {
                    // This line disappears once staged matches the pending value, even before the
                    // effect clears it.
                    Text(
                        text = stringResource(R.string.tune_pending, pending.toString()),
                        color = primary,
                        style = MaterialTheme.typography.titleLarge,
                        modifier =
                            Modifier
                                .padding(start = 12.dp)
                                .testTag(tunePendingTag(index)),
                    )
                }
            }
        }
    }
}

/**
 * Fine ± steppers framing the slider.
 *
 * **One control state, never two.** The ± buttons and the slider read and write
 * the same value — there is no separate slider state to drift from. `base` is
 * the shared source of truth, and both the buttons' next value and the slider's
 * position derive from it.
 */
@Composable
private fun StepsAndSlider(
    index: Int,
    max: Int,
    base: Int,
    enabled: Boolean,
    onStep: (Int) -> Unit,
    onDrag: (Int) -> Unit,
    onRelease: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // This is off at zero, so it cannot step below zero from a zero base.
        OutlinedButton(
            onClick = { onStep(gainStepped(base, -GAIN_STEPS[index], max)) },
            enabled = enabled && base > 0,
            modifier = Modifier.testTag(tuneStepDownTag(index)),
            content = TuneGainRowLabels.stepDownLabel,
        )

        GainSlider(
            index = index,
            top = gainSliderTop(index, max),
            shown = base,
            enabled = enabled,
            onDrag = onDrag,
            onRelease = onRelease,
            modifier = Modifier.weight(1f),
        )

        // This is off once base reaches max. Base can still exceed the slider's top, since the
        // steppers work within max.
        OutlinedButton(
            onClick = { onStep(gainStepped(base, GAIN_STEPS[index], max)) },
            enabled = enabled && base < max,
            modifier = Modifier.testTag(tuneStepUpTag(index)),
            content = TuneGainRowLabels.stepUpLabel,
        )
    }

    // Read-out line. Shows the firmware ceiling so the drag range is explicit
    // rather than a guess.
    Text(
        text = stringResource(R.string.tune_range, max.toString()),
        color = fgMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // When the slider spans less than the firmware ceiling, the "-" / "+"
    // controls above still step within `max`. State the gap plainly rather than
    // letting the slider end pass for the firmware ceiling.
    val top = gainSliderTop(index, max)
    // This note appears only when the slider stops short of max. In that case the steppers and
    // typed entry can go past the slider's end.
    if (top < max) {
        Caption(R.string.tune_slider_span, listOf(top.toString()))
    }
}

@Composable
private fun GainSlider(
    index: Int,
    top: Int,
    shown: Int,
    enabled: Boolean,
    onDrag: (Int) -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Base may lie above the slider's top, so the thumb pins at the end. Top must not be negative,
    // since coerceIn throws on an empty range.
    val value = shown.coerceIn(0, top).toFloat()
    Slider(
        value = value,
        onValueChange = { onDrag(it.roundToInt()) },
        enabled = enabled,
        valueRange = 0f..top.toFloat(),
        onValueChangeFinished = onRelease,
        modifier = modifier.fillMaxWidth().testTag(tuneSliderTag(index)),
    )
}

/**
 * Steps the staged gain down to its back-off share ([GAIN_BACK_OFF_PERCENTS]); gains without one
 * show nothing.
 */
@Composable
private fun BackOff(index: Int, staged: Int?, max: Int, enabled: Boolean, onStep: (Int) -> Unit) {
    val percent = GAIN_BACK_OFF_PERCENTS[index] ?: return
    val safe = staged?.let { gainBackedOff(it, percent, max) }
    OutlinedButton(
        onClick = { safe?.let(onStep) },
        enabled = enabled && safe != null,
        modifier = Modifier.testTag(tuneBackOffTag(index)),
    ) { Text(stringResource(R.string.tune_back_off, percent.toString(), safe?.toString() ?: "?")) }
}
