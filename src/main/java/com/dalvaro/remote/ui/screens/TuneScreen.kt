/*
 * Shows the Tune screen and hands every tap to the TuneActions callbacks; it holds no state of its
 * own. TuneScreen lays out its parts top to bottom in one scrolling column, and each part reads
 * the same TuneState. The chips and any notice always show, but the gain rows, reference and drive
 * bounds only show once state.address is set. The tags below mark the controls so UI tests can
 * find them.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneActions
import com.dalvaro.remote.TuneNotice
import com.dalvaro.remote.TuneState
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.warning

/**
 * Each tag is set on one element: TUNE_TARGET_TAG goes through NodeChips, and the rest go on the
 * notice, its dismiss button, the stale banner and the three buttons in Status.
 */
const val TUNE_TARGET_TAG = "tune_target"
const val TUNE_NOTICE_TAG = "tune_notice"
const val TUNE_DISMISS_TAG = "tune_dismiss"
const val TUNE_STALE_TAG = "tune_stale"
const val TUNE_SAVE_TAG = "tune_save"
const val TUNE_REVERT_TAG = "tune_revert"
const val TUNE_REFRESH_TAG = "tune_refresh"

/**
 * The Tune screen: the motor controller chips, then for the one picked its gains, references and
 * drive bounds, with Save, Revert and Refresh.
 */
@Composable
fun TuneScreen(state: TuneState, actions: TuneActions, armed: Boolean) {
    // Keyed on actions, so onShown runs when the screen enters composition and onHidden runs when
    // it leaves. If a different actions object arrives, onHidden runs on the old one and then
    // onShown runs on the new one, so each onShown has a matching onHidden.
    DisposableEffect(actions) {
        actions.onShown()
        onDispose { actions.onHidden() }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.tune_title), style = MaterialTheme.typography.headlineSmall, color = fg)
        if (armed) Riding()
        // Picking a chip calls selectTarget; the board it picks is what makes state.address
        // non-null for the parts below.
        NodeChips(state.motors, state.target, actions::selectTarget, TUNE_TARGET_TAG)
        // Placed above the early return, so a notice can still be read and dismissed while no
        // board is picked.
        state.notice?.let { Notice(it, actions) }
        // Nothing below has a board to show until one is picked.
        if (state.address == null) return@Column
        // Sits above Status, so the warning that the gains are old comes before the buttons that
        // would save them.
        if (state.gains.stale) Stale(state, actions)
        Status(state, armed, actions)
        Legend()
        // One row per position in state.keys; GainRow gets only the index and reads that entry
        // from state itself.
        for (index in state.keys.indices) GainRow(state, index, actions)
        Reference(state, armed, actions)
        Section(stringResource(R.string.tune_bounds_title)) {
            Caption(R.string.tune_bounds_body)
            if (armed) Text(stringResource(R.string.tune_bounds_armed), color = primary)
            // These are the position clamp and entries 0 and 1 of the drive-turn field. Their
            // editors take the schema's range, or the full range of the type when the schema gives
            // none.
            for (field in SetupFields.DRIVE_BOUNDS) BoundRow(state, field, armed, actions)
        }
    }
}

/** Staged values take hold at once while the board is armed. */
@Composable
private fun Riding() {
    Column(modifier = Modifier.fillMaxWidth().border(2.dp, primary, RoundedCornerShape(8.dp)).padding(12.dp)) {
        Text(stringResource(R.string.tune_ride_title), style = MaterialTheme.typography.titleMedium, color = primary)
        Text(stringResource(R.string.tune_ride_body), style = MaterialTheme.typography.bodyMedium, color = fg)
    }
}

@Composable
private fun Notice(notice: TuneNotice, actions: TuneActions) {
    Row(
        modifier = Modifier.fillMaxWidth().background(bgElevated, RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp)).padding(12.dp).testTag(TUNE_NOTICE_TAG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tuneNoticeText(notice), modifier = Modifier.weight(1f), color = fg)
        TextButton(onClick = actions::dismissNotice, modifier = Modifier.testTag(TUNE_DISMISS_TAG)) {
            Text(stringResource(R.string.tune_dismiss))
        }
    }
}

/** The gains on screen were not read this session; Retry reads them again. */
@Composable
private fun Stale(state: TuneState, actions: TuneActions) {
    Column(modifier = Modifier.fillMaxWidth().border(2.dp, warning, RoundedCornerShape(8.dp)).padding(12.dp).testTag(TUNE_STALE_TAG)) {
        WarningText(stringResource(R.string.tune_stale_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.tune_stale_body), style = MaterialTheme.typography.bodyMedium, color = fg)
        // Calls the same action as Refresh, and like it is off while state.busy, so a second read
        // can't start over a running one.
        TextButton(onClick = actions::refresh, enabled = !state.busy) { Text(stringResource(R.string.tune_retry)) }
    }
}

/** What runs now, or Save, Revert and Refresh with the count of unsaved values. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Status(state: TuneState, armed: Boolean, actions: TuneActions) {
    // Reading takes precedence over writing.
    when {
        // A when with no else branch: when neither flag is set, no status line shows.
        state.reading -> Text(stringResource(R.string.tune_reading), color = fgMuted)
        state.writing -> Text(stringResource(R.string.tune_writing), color = fgMuted)
    }
    val unsaved = state.unsavedKeys.size
    if (unsaved > 0) {
        // The count is passed twice: once to choose the plural form and once to fill the number
        // into the text, so 1 reads as "1 value" and 3 as "3 values".
        Text(pluralStringResource(R.plurals.tune_unsaved_count, unsaved, unsaved), color = primary)
    }
    // Save stays on while armed, so a tap says why it is held back.
    val changes = state.writable && unsaved > 0
    // The buttons wrap onto a second line where one is too narrow for all three.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Save and Revert share one enabled flag. Revert has nothing to undo when nothing is
        // unsaved, and it also goes off when the state is not writable.
        Button(onClick = actions::save, enabled = changes, modifier = Modifier.testTag(TUNE_SAVE_TAG)) {
            Text(stringResource(if (armed) R.string.tune_save_armed else R.string.tune_save))
        }
        OutlinedButton(onClick = actions::revert, enabled = changes, modifier = Modifier.testTag(TUNE_REVERT_TAG)) {
            Text(stringResource(R.string.tune_revert))
        }
        // Depends only on busy, so Refresh stays available when there are no changes at all.
        OutlinedButton(onClick = actions::refresh, enabled = !state.busy, modifier = Modifier.testTag(TUNE_REFRESH_TAG)) {
            Text(stringResource(R.string.tune_refresh))
        }
    }
    // Shown under the buttons only while armed, next to the armed Save label.
    if (armed) Caption(R.string.tune_save_armed_note)
}

/** What each value and mark on a row means. */
@Composable
private fun Legend() {
    // Five fixed captions, one for each kind of value and mark that a gain row can show.
    Column {
        Caption(R.string.tune_legend_staged)
        Caption(R.string.tune_legend_flash)
        Caption(R.string.tune_legend_unsaved)
        Caption(R.string.tune_legend_converging)
        Caption(R.string.tune_legend_engaged)
    }
}
