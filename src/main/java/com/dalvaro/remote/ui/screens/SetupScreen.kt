/*
 * Renders the setup screen as one vertically scrolling column: a lock banner while armed, target
 * chips, an optional notice, read and write status, an unsafe-frame warning, the machine and
 * travel sections, then one section per setup group. SetupScreen reports when it is shown and
 * hidden through the actions, and decides once whether fields can be edited. When given a key, it
 * scrolls once to bring that key's row to the top. It does this by comparing the column's root Y
 * with the Y that Group reports for the matching row. Group shows a group's basic rows, adds the
 * IMU panels for the IMU group, and puts advanced rows behind a saved toggle.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupActions
import com.dalvaro.remote.SetupNotice
import com.dalvaro.remote.SetupState
import com.dalvaro.remote.model.OdometerReading
import com.dalvaro.remote.model.SetupGroup
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.warning
import kotlin.math.roundToInt

/**
 * Test tag handed to NodeChips for the target chips.
 */
const val SETUP_NODE_TAG = "setup_target"
/**
 * Test tag on the lock banner, which is shown only while armed.
 */
const val SETUP_LOCK_TAG = "setup_lock"
/** Test tag of the warning shown when the stored frame is unsafe to use. */
const val SETUP_FRAME_BAD_TAG = "setup_frame_bad"
const val SETUP_FRAME_WRITING_TAG = "setup_frame_writing"

/**
 * Uses the enum name, so each group gets its own toggle tag.
 */
fun setupAdvancedTag(group: SetupGroup): String = "setup_advanced_${group.name}"

/**
 * Built from fieldId and index; for example fieldId 7 and index 2 give "setup_retry_7_2".
 */
fun setupRetryTag(key: Key): String = "setup_retry_${key.fieldId}_${key.index}"

/**
 * Row tag in the same format as the retry tag, so a row and its retry button share the suffix.
 */
fun setupRowTag(key: Key): String = "setup_row_${key.fieldId}_${key.index}"

@Composable
fun SetupScreen(state: SetupState, armed: Boolean, telemetry: TelemetryUi, odometers: List<Pair<String, OdometerReading>>, actions: SetupActions, modifier: Modifier = Modifier, status: @Composable () -> Unit = SetupScreenLabels.noStatus, scrollTo: Key? = null) {
    // Keyed on actions, so a new actions instance gets onHidden on the old one and then onShown on
    // the new one; leaving composition calls onHidden.
    DisposableEffect(actions) {
        actions.onShown()
        onDispose { actions.onHidden() }
    }
    // Editing needs all three: not armed, no read or write in progress, and a selected board.
    val editable = !armed && !state.busy && state.board != null
    val scroll = rememberScrollState()
    // Root-relative Y of this column and of the row for [scrollTo]; their
    // difference is how far to scroll to bring that row to the top.
    val columnTop = remember { mutableFloatStateOf(0f) }
    // Both reset whenever a new [scrollTo] arrives, so each key scrolls once.
    val placed = remember(scrollTo) { mutableStateOf(false) }
    val rowTop = remember(scrollTo) { mutableStateOf<Float?>(null) }
    val row = rowTop.value
    // Runs only once the row has reported a non-null Y. Both Ys are measured at the current
    // offset, so their gap is added to it. With scroll.value 200, columnTop 80 and row 500, it
    // scrolls to 620.
    LaunchedEffect(row) {
        val target = row ?: return@LaunchedEffect
        scroll.scrollTo((scroll.value + (target - columnTop.floatValue).roundToInt()))
        // Setting this makes the groups receive a null key, which stops the row from being
        // measured again.
        placed.value = true
    }
    // onGloballyPositioned comes before verticalScroll, so columnTop is the viewport's top and
    // does not move with the scrolled content.
    Column(modifier = modifier.fillMaxSize().onGloballyPositioned { columnTop.floatValue = it.positionInRoot().y }.verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineSmall, color = fg)
        if (armed) Lock()
        status()
        NodeChips(state.nodes, state.board, actions::selectTarget, SETUP_NODE_TAG)
        state.notice?.let { Notice(it, actions) }
        Status(state, actions)
        if (state.storedFrameUnsafe) FrameBad()
        MachineSection(state, editable, actions)
        TravelSection(odometers)
        for (group in SetupGroup.entries) {
            // Once scrolled, the key is no longer passed on, so the row isn't tracked again.
            Group(group, state, armed, editable, telemetry, actions, key = if (placed.value) null else scrollTo) {
                // Only the first reported Y is kept. Later layouts move the row as it scrolls and
                // would trigger the effect again.
                if (rowTop.value == null) rowTop.value = it
            }
        }
    }
}

@Composable
private fun Lock() {
    Column(modifier = Modifier.fillMaxWidth().border(2.dp, primary, RoundedCornerShape(8.dp)).padding(12.dp).testTag(SETUP_LOCK_TAG), verticalArrangement = Arrangement.Top) {
        Text(stringResource(R.string.setup_locked_title), style = MaterialTheme.typography.titleMedium, color = primary)
        Text(stringResource(R.string.setup_locked_body), style = MaterialTheme.typography.bodyMedium, color = fg)
    }
}

@Composable
private fun Notice(notice: SetupNotice, actions: SetupActions) {
    Row(modifier = Modifier.fillMaxWidth().background(bgElevated, RoundedCornerShape(8.dp)).border(1.dp, border, RoundedCornerShape(8.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(noticeText(notice), modifier = Modifier.weight(1f), color = fg)
        TextButton(onClick = actions::dismissNotice, content = SetupScreenLabels.dismissButtonLabel)
    }
}

@Composable
private fun Status(state: SetupState, actions: SetupActions) {
    // Checked in order, so reading wins over writing. With no board and nothing running, nothing
    // is shown.
    when {
        state.reading -> Text(stringResource(R.string.setup_reading), color = fgMuted)
        state.writing -> Text(stringResource(R.string.setup_writing), color = fgMuted)
        state.board != null -> OutlinedButton(onClick = actions::refresh, content = SetupScreenLabels.refreshButtonLabel)
    }
}

@Composable
private fun FrameBad() {
    Column(modifier = Modifier.fillMaxWidth().border(2.dp, warning, RoundedCornerShape(8.dp)).padding(12.dp).testTag(SETUP_FRAME_BAD_TAG)) {
        WarningText(stringResource(R.string.setup_frame_incomplete_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.setup_frame_incomplete_body), style = MaterialTheme.typography.bodyMedium, color = fg)
    }
}

@Composable
private fun Group(group: SetupGroup, state: SetupState, armed: Boolean, editable: Boolean, ui: TelemetryUi, actions: SetupActions, key: Key?, onRowTop: (Float) -> Unit) {
    // Saved per Group call site, so each group's toggle survives recreation on its own.
    val advanced = rememberSaveable { mutableStateOf(false) }
    val rows = state.rows.filter { it.group == group }
    // A group with no rows is skipped entirely, title included.
    if (rows.isEmpty()) return
    Section(stringResource(group.title)) {
        val basicRows = rows.filter { !it.advanced }
        for (row in basicRows) {
            // Only the row carrying the key reports its position.
            if (row.key == key) {
                // The Box is added only around the target row, so only that row's position is
                // reported.
                Box(modifier = Modifier.onGloballyPositioned { onRowTop(it.positionInRoot().y) }) { FieldRow(row, state, armed, editable, actions) }
            } else {
                FieldRow(row, state, armed, editable, actions)
            }
        }
        // The IMU panels always follow the basic rows and do not depend on the advanced toggle.
        if (group == SetupGroup.IMU) {
            Level(state, editable, ui, actions)
            OrientationPanel(state, editable, ui, actions)
            RotationCheckPanel(state, ui, actions)
        }
        val extras = rows.filter { it.advanced }
        // Without advanced rows the toggle button is not shown.
        if (extras.isEmpty()) {
            return@Section
        }
        TextButton(onClick = { advanced.value = !advanced.value }, modifier = Modifier.testTag(setupAdvancedTag(group))) {
            Text(stringResource(if (advanced.value) R.string.setup_advanced_hide else R.string.setup_advanced_show))
        }
        // Each advanced row is followed by its machine verdict; basic rows have none.
        if (advanced.value) for (row in extras) {
            FieldRow(row, state, armed, editable, actions)
            MachineRowVerdict(row, state)
        }
    }
}
