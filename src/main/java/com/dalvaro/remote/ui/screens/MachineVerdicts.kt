package com.dalvaro.remote.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.FramePair
import com.dalvaro.remote.LeaderPair
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupState
import com.dalvaro.remote.SidePair
import com.dalvaro.remote.machine
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.ui.theme.CautionText
import com.dalvaro.remote.ui.theme.fgMuted

/*
 * Cross-board verdict rails on the Setup rows, computed from the given
 * setup state.
 */

/** The accent badge shown when the boards disagree. */
@Composable
fun Badge() {
    CautionText(
        text = stringResource(R.string.setup_machine_disagree),
        modifier = Modifier.testTag(MACHINE_BADGE_TAG),
    )
}

/** Says whether every board reports the same frame, or lists each board's reading. */
@Composable
fun frameVerdict(state: SetupState, pair: FramePair): String =
    when (pair) {
        // Every verdict uses the same shared text when the reading is unknown.
        FramePair.Unknown -> stringResource(R.string.setup_machine_unknown)
        is FramePair.Agree ->
            stringResource(
                R.string.setup_machine_frame_agree,
                stringResource(frameLabel(pair.rigid)),
            )
        is FramePair.Differ ->
            eachBoard(state, pair.rigid.mapValues { stringResource(frameLabel(it.value)) })
    }

/** Render each board's reading with its label, sorted by address, and join them with spaces. */
@Composable
private fun eachBoard(state: SetupState, values: Map<Int, String>): String =
    values
        .toSortedMap()
        .map { (address, reading) ->
            stringResource(
                R.string.setup_machine_value,
                boardLabel(state, address),
                reading,
            )
        }
        .joinToString(" ")

/**
 * Names the board on the right side, or says that none or both are.
 */
@Composable
fun sideVerdict(state: SetupState, pair: SidePair): String =
    when (pair) {
        SidePair.Unknown -> stringResource(R.string.setup_machine_unknown)
        SidePair.NoneRight -> stringResource(R.string.setup_machine_side_none)
        SidePair.BothRight -> stringResource(R.string.setup_machine_side_both)
        is SidePair.OneRight ->
            stringResource(
                R.string.setup_machine_side_right,
                boardLabel(state, pair.right),
            )
    }

/**
 * Names the leader board, or says that none or both lead.
 */
@Composable
fun leaderVerdict(state: SetupState, pair: LeaderPair): String =
    when (pair) {
        LeaderPair.Unknown -> stringResource(R.string.setup_machine_unknown)
        LeaderPair.None -> stringResource(R.string.setup_machine_leader_none)
        LeaderPair.Both -> stringResource(R.string.setup_machine_leader_both)
        is LeaderPair.One ->
            stringResource(
                R.string.setup_machine_leader_one,
                boardLabel(state, pair.leader),
            )
    }

/** The node's label if the board is known, otherwise its hex address. */
fun boardLabel(state: SetupState, address: Int): String = state.nodeAt(address)?.let(::nodeLabel) ?: boardHex(address)

/** The machine-wide verdict block + badge for a mirrored choice row, or nothing for
 * any other row. */
@Composable
fun MachineRowVerdict(field: SetupField, state: SetupState) {
    val machine = state.machine
    val bodySmall = MaterialTheme.typography.bodySmall
    // Used as a statement with no else branch, so any field other than these two renders nothing.
    when (field) {
        SetupFields.CONTROL_FRAME -> {
            Text(text = frameVerdict(state, machine.frame), color = fgMuted, style = bodySmall)
            // Only Differ counts as disagreement. Agree and Unknown show the verdict text without
            // a badge.
            if (machine.frame is FramePair.Differ) Badge()
        }
        SetupFields.CONTROL_SIDE -> {
            Text(text = sideVerdict(state, machine.side), color = fgMuted, style = bodySmall)
            // Two boards both claiming the right side is the conflicting case, so only BothRight
            // gets the badge. NoneRight and Unknown show text alone.
            if (machine.side is SidePair.BothRight) Badge()
        }
    }
}

/**
 * Returns a string resource id rather than text, so callers must resolve it with stringResource.
 */
fun frameLabel(rigid: Boolean): Int =
    if (rigid) R.string.setup_choice_frame_rigid else R.string.setup_choice_frame_pivoting

/**
 * Test tag that lets UI tests find the disagreement badge.
 */
const val MACHINE_BADGE_TAG = "setup_machine_badge"
