/*
 * Draws the Layout screen from one LayoutState and sends every user action to LayoutActions,
 * telling it when the screen shows and hides. From top to bottom come the title, a lock while
 * armed, the board and chip, any notice, the read or write status or Refresh, the unread and
 * power-cycle frames, the change list with Revert and Apply, and then row groups for the board,
 * the IMU and each motor in Layout.SLOTS. Change on a row stores that slot in local picking state,
 * which opens LayoutPinDialog; Set stages or clears the slot through actions and closes the
 * dialog.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.board.Layout
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.LayoutActions
import com.dalvaro.remote.LayoutNotice
import com.dalvaro.remote.LayoutState
import com.dalvaro.remote.R
import com.dalvaro.remote.model.LayoutRows
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.warning

/**
 * Tags for the screen's frames and buttons; per-slot revert buttons take layoutRevertTag with the
 * key's field id and index.
 */
const val LAYOUT_LOCK_TAG = "layout_lock"
const val LAYOUT_PART_TAG = "layout_part"
const val LAYOUT_NOTICE_TAG = "layout_notice"
const val LAYOUT_RETRY_TAG = "layout_retry"
const val LAYOUT_DISMISS_TAG = "layout_dismiss"
const val LAYOUT_REFRESH_TAG = "layout_refresh"
const val LAYOUT_POWER_CYCLE_TAG = "layout_power_cycle"
const val LAYOUT_REVERT_ALL_TAG = "layout_revert_all"
const val LAYOUT_APPLY_TAG = "layout_apply"

fun layoutRevertTag(key: Key): String = "layout_revert_${key.fieldId}_${key.index}"

/**
 * The Layout screen: the pin layout of the board on screen, staged edits with their change list,
 * and Apply. The layout is read when the screen shows; nothing is written until Apply.
 */
@Composable
fun LayoutScreen(state: LayoutState, actions: LayoutActions, armed: Boolean) {
    // Keyed on actions, so a new actions instance gets onHidden for the old one before onShown.
    DisposableEffect(actions) {
        // onShown runs when the screen enters composition, and onDispose runs when it leaves, as
        // on a switch to another screen in the shell.
        actions.onShown()
        onDispose { actions.onHidden() }
    }
    // Editing needs the board disarmed, nothing in flight, and the layout read.
    val editable = !armed && !state.busy && state.staged != null
    // The slot whose dialog is open, or null; plain remember, so it is dropped when the screen
    // leaves composition.
    var picking by remember { mutableStateOf<LayoutSlot?>(null) }
    // The whole screen scrolls as one column with 12dp between sections.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.layout_title), style = MaterialTheme.typography.headlineSmall, color = fg)
        // While armed the lock shows above the content, which stays visible; buttons turn
        // themselves off through editable, idle or canApply.
        if (armed) Lock()
        val board = state.board
        // With no board only the title, the lock and a note show; return@Column leaves just the
        // column, so the dialog check after it still runs.
        if (board == null) {
            Text(stringResource(R.string.layout_no_board), color = fgMuted)
            // Everything below can rely on a non-null board.
            return@Column
        }
        Text(stringResource(R.string.layout_target, boardHex(board)), color = fg)
        Part(state)
        // The notice, when present, comes before the status line so it sits near the top.
        state.notice?.let { Notice(it, state, armed, actions) }
        when {
            // Reading is checked before applying; Refresh shows only when neither is running.
            state.reading -> Text(stringResource(R.string.layout_reading), color = fgMuted)
            state.applying -> Text(stringResource(R.string.layout_writing), color = fgMuted)
            else -> OutlinedButton(onClick = actions::refresh, modifier = Modifier.testTag(LAYOUT_REFRESH_TAG), content = refreshButtonLabel)
        }
        // Some fields could not be read; their rows show an unread text and their Change buttons
        // are disabled.
        if (state.unread.isNotEmpty()) Text(stringResource(R.string.layout_unread), color = primary)
        // Shown while the state waits for a power cycle, in the same framed style as the lock.
        if (state.awaitingPowerCycle) Framed(LAYOUT_POWER_CYCLE_TAG, primary, R.string.layout_power_cycle, R.string.layout_power_cycle_watch)
        Changes(state, armed, actions)
        // One lambda shared by every group; setting picking is what opens the dialog.
        val pick = { slot: LayoutSlot -> picking = slot }
        Group(stringResource(R.string.layout_group_board), LayoutRows.Group.BOARD, null, state, editable, pick)
        Group(stringResource(R.string.layout_group_imu), LayoutRows.Group.IMU, null, state, editable, pick)
        // One group per distinct motor number, in order of first appearance; slots with no motor
        // drop out. Slots for motors [0, 0, 1] give groups 0 and 1.
        for (m in Layout.SLOTS.mapNotNull { it.motor }.distinct()) {
            Group(stringResource(R.string.layout_group_motor, m), LayoutRows.Group.MOTOR, m, state, editable, pick)
        }
    }
    // The dialog is composed after the column; onSet with null clears the slot, any value stages
    // it, and both Set and Cancel reset picking.
    picking?.let { slot ->
        LayoutPinDialog(
            slot, state,
            onSet = { v ->
                if (v == null) actions.clear(slot) else actions.stage(slot, v)
                picking = null
            },
            onDismiss = { picking = null },
        )
    }
}

@Composable
private fun Lock() {
    // The lock uses the same primary frame as the power-cycle message.
    Framed(LAYOUT_LOCK_TAG, primary, R.string.layout_locked_title, R.string.layout_locked_body)
}

/** An outlined box with a title and a body. */
@Composable
private fun Framed(tag: String, tone: Color, title: Int, body: Int) {
    // Padding comes after the border, so the text sits 12dp inside the outline, and the tag covers
    // the whole box.
    Column(modifier = Modifier.fillMaxWidth().border(2.dp, tone, RoundedCornerShape(8.dp)).padding(12.dp).testTag(tag)) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = tone)
        Text(stringResource(body), style = MaterialTheme.typography.bodyMedium, color = fg)
    }
}

/** The board's chip: named, not sent yet, or a tag this app does not know. */
@Composable
private fun Part(state: LayoutState) {
    val part = state.part
    // A null chip means none was sent yet; a chip with no part means a tag the app cannot name,
    // which adds a warning frame; otherwise the part's id shows.
    when {
        state.chip == null -> Text(stringResource(R.string.layout_part_unsent), color = fgMuted, modifier = Modifier.testTag(LAYOUT_PART_TAG))
        part == null -> {
            Text(stringResource(R.string.layout_part_unnamed), color = fgMuted, modifier = Modifier.testTag(LAYOUT_PART_TAG))
            Column(modifier = Modifier.fillMaxWidth().border(2.dp, warning, RoundedCornerShape(8.dp)).padding(12.dp)) {
                WarningText(stringResource(R.string.layout_part_unknown_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.layout_part_unknown_body), style = MaterialTheme.typography.bodyMedium, color = fg)
            }
        }
        else -> Text(stringResource(R.string.layout_part, part.id), color = fg, modifier = Modifier.testTag(LAYOUT_PART_TAG))
    }
}

@Composable
private fun Notice(notice: LayoutNotice, state: LayoutState, armed: Boolean, actions: LayoutActions) {
    // A failed exchange can be tried again: the apply while the layout is whole and there is one to
    // make, else the read.
    val retry = notice is LayoutNotice.Unanswered || notice is LayoutNotice.SlotBusy ||
        notice is LayoutNotice.Garbled || notice is LayoutNotice.Mismatch || notice is LayoutNotice.NotRead
    // The notice text takes the row's free width, with Retry and Dismiss at the end.
    Row(modifier = Modifier.fillMaxWidth().background(bgElevated, RoundedCornerShape(8.dp)).border(1.dp, border, RoundedCornerShape(8.dp)).padding(12.dp).testTag(LAYOUT_NOTICE_TAG), verticalAlignment = Alignment.CenterVertically) {
        Text(layoutNoticeText(notice, state.part), modifier = Modifier.weight(1f), color = fg)
        // Retry appears only for the five failure kinds listed above; any other notice offers
        // Dismiss alone.
        if (retry) {
            // With one unread field Retry reads again even if edits are waiting, since apply needs
            // nothing unread and canApply true.
            TextButton(
                onClick = { if (state.unread.isEmpty() && state.canApply(armed)) actions.apply() else actions.refresh() },
                modifier = Modifier.testTag(LAYOUT_RETRY_TAG),
                content = retryButtonLabel,
            )
        }
        // Dismiss is offered for every notice.
        TextButton(onClick = actions::dismissNotice, modifier = Modifier.testTag(LAYOUT_DISMISS_TAG), content = dismissButtonLabel)
    }
}

/** The change list: one line per slot that differs from the board, each with Revert, then Revert
 *  all and Apply. */
@Composable
private fun Changes(state: LayoutState, armed: Boolean, actions: LayoutActions) {
    // The slots whose staged value differs from the board, in the order the state gives.
    val delta = state.delta
    // idle does not need the layout read, unlike editable; Revert and Revert all use it, while
    // Apply relies on canApply alone.
    val idle = !armed && !state.busy
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.layout_delta_title), style = MaterialTheme.typography.titleMedium, color = fg)
        // The title stays with an empty list, so the Apply row always shows.
        if (delta.isEmpty()) Text(stringResource(R.string.layout_no_changes), color = fgMuted)
        for (slot in delta) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each line shows the stored and staged values of the slot; either is null when
                // that copy is missing.
                Text(
                    layoutDeltaLine(slot, state.stored?.let { slot.of(it) }, state.staged?.let { slot.of(it) }, state.part),
                    modifier = Modifier.weight(1f),
                    color = fg,
                )
                // Reverts this one slot.
                TextButton(onClick = { actions.revert(slot) }, enabled = idle, modifier = Modifier.testTag(layoutRevertTag(slot.key)), content = revertButtonLabel)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Revert all needs idle and at least one change.
            OutlinedButton(onClick = actions::revertAll, enabled = idle && delta.isNotEmpty(), modifier = Modifier.testTag(LAYOUT_REVERT_ALL_TAG), content = revertAllButtonLabel)
            // canApply(armed) alone decides whether Apply is enabled.
            Button(onClick = actions::apply, enabled = state.canApply(armed), modifier = Modifier.testTag(LAYOUT_APPLY_TAG), content = applyButtonLabel)
        }
    }
}

/**
 * One section of rows. A motor that holds no pin shows only its first row, whose button adds the
 * motor.
 */
@Composable
private fun Group(title: String, group: LayoutRows.Group, motor: Int?, state: LayoutState, editable: Boolean, pick: (LayoutSlot) -> Unit) {
    // Board and IMU groups pass motor null, so they take only slots without a motor whose row
    // belongs to the group.
    val slots = Layout.SLOTS.filter { LayoutRows.forSlot(it)?.group == group && it.motor == motor }
    // An empty group draws nothing, not even its title.
    if (slots.isEmpty()) return
    // A motor that holds no pin yet is shown in adding mode.
    val adding = motor != null && !state.motorHoldsAPin(motor)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = fg)
        if (adding) Text(stringResource(R.string.layout_motor_caption), color = fgMuted, style = MaterialTheme.typography.bodySmall)
        // In adding mode only the first slot shows, its button reads Add motor, and it opens the
        // dialog for that first slot.
        for (slot in if (adding) slots.take(1) else slots) {
            LayoutFieldRow(slot, state, editable, adding) { pick(slot) }
        }
    }
}
