package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.FramePair
import com.dalvaro.remote.LeaderPair
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupActions
import com.dalvaro.remote.SetupState
import com.dalvaro.remote.SidePair
import com.dalvaro.remote.leaderCheckFails
import com.dalvaro.remote.leaderSending
import com.dalvaro.remote.machine
import com.dalvaro.remote.rightWheelSending
import com.dalvaro.remote.machineSending
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.ui.theme.ToneText
import com.dalvaro.remote.ui.theme.fgMuted

/**
 * The **Machine** block — the whole-machine decisions of the paired motor
 * controllers (CONTROL_FRAME / CONTROL_SIDE / CONTROL_LEADER): the frame pick
 * ([FramePair]), the wheel side ([SidePair]) and, with exactly two controllers,
 * the leader ([LeaderPair]).
 *
 * Each block shows its per-board write verdicts (from [SetupState.boards]) and a
 * Take effect button. Pure UI — renders [SetupState], takes its writes out as
 * [SetupActions].
 */
@Composable
fun MachineSection(state: SetupState, editable: Boolean, actions: SetupActions) {
    val machine = state.machine
    Section(stringResource(R.string.setup_machine_title)) {
        Panel(Modifier.testTag(MACHINE_SECTION_TAG)) {
            Caption(R.string.setup_machine_body)
            Caption(R.string.setup_machine_order)
            // Shown only once a board is attached, so an empty view before attaching does not
            // claim a missing peer.
            if (state.attached != null && state.motorControllers.size < 2) {
                Caption(R.string.setup_machine_no_peer)
            }
        }
        FrameRow(state, machine.frame, editable, actions)
        SideRow(state, machine.side, editable, actions)
        // Exactly two, not at least two: with three or more controllers the leader block is
        // hidden, while the side chips stay enabled.
        if (state.motorControllers.size == 2) LeaderRow(state, machine.leader, editable, actions)
    }
}

/** Tag: the whole leader block (chips + verdict + Take effect). */
const val MACHINE_LEADER_TAG = "setup_machine_leader"

/** Tag: the whole wheel-side block (chips + verdict + Take effect). */
const val MACHINE_SIDE_TAG = "setup_machine_side"

/** Tag: the whole frame block (chips + verdict + Take effect). */
const val MACHINE_FRAME_TAG = "setup_machine_frame"

/** Tag of the machine block's intro panel. */
const val MACHINE_SECTION_TAG = "setup_machine"

/** Tag of one machine write's per-board verdict line — `setup_machine_write_<field>_
 *  <hex>`. */
fun machineWriteTag(key: Key, address: Int): String =
    "setup_machine_write_${key.fieldId}_${boardHex(address)}"

/** Tag of one wheel-side chip, by board address. */
fun machineSideTag(address: Int): String = "setup_machine_side_${boardHex(address)}"

/** Tag of one leader chip, by board address. */
fun machineLeaderTag(address: Int): String =
    "setup_machine_leader_${boardHex(address)}"

/** The wheel-side block — filter chips, one per motor controller: the picked one is
 *  the right wheel. The chips are only enabled with at least two motor controllers
 *  in view. A pair where both boards claim the right wheel gets the badge. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SideRow(
    state: SetupState,
    pair: SidePair,
    editable: Boolean,
    actions: SetupActions,
) {
    // A value still being sent wins over what the boards report, so the chip follows the pick at
    // once. Only a OneRight pair supplies a fallback; with any other pair and nothing sending, no
    // chip is selected.
    val rightSending: Int? = state.rightWheelSending ?: (pair as? SidePair.OneRight)?.right
    val twoControllers = state.motorControllers.size >= 2

    Panel(Modifier.testTag(MACHINE_SIDE_TAG)) {
        PanelTitle(R.string.setup_machine_side)
        Caption(R.string.setup_machine_side_body)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips come from all nodes filtered to motor controllers, one chip per board address.
            state.nodes.filter { it.isMotorController }.forEach { node ->
                FilterChip(
                    selected = rightSending == node.address,
                    onClick = { actions.chooseRightWheel(node.address) },
                    label = { Text(nodeLabel(node)) },
                    modifier = Modifier.testTag(machineSideTag(node.address)),
                    // Needs at least two motor controllers.
                    enabled = editable && twoControllers,
                )
            }
        }

        Text(text = sideVerdict(state, pair), color = fgMuted)
        // Only a pair where both boards claim the right wheel gets the badge; other pair states
        // show just the verdict text.
        if (pair is SidePair.BothRight) Badge()

        PairWrite(state, SetupFields.CONTROL_SIDE)
        TakeEffect(SetupFields.CONTROL_SIDE)
    }
}

/** The leader block — filter chips, one per motor controller: the picked one is the
 *  leader. A failing leader check ([SetupState.leaderCheckFails]) gets the badge. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LeaderRow(
    state: SetupState,
    pair: LeaderPair,
    editable: Boolean,
    actions: SetupActions,
) {
    // Same precedence as the side block: the leader being sent comes first, else the leader of a
    // One pair, else no chip is selected.
    val leaderSending: Int? = state.leaderSending ?: (pair as? LeaderPair.One)?.leader

    Panel(Modifier.testTag(MACHINE_LEADER_TAG)) {
        PanelTitle(R.string.setup_machine_leader)
        Caption(R.string.setup_machine_leader_body)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.nodes.filter { it.isMotorController }.forEach { node ->
                FilterChip(
                    selected = leaderSending == node.address,
                    onClick = { actions.chooseLeader(node.address) },
                    label = { Text(nodeLabel(node)) },
                    modifier = Modifier.testTag(machineLeaderTag(node.address)),
                    enabled = editable,
                )
            }
        }

        Text(text = leaderVerdict(state, pair), color = fgMuted)
        // The badge follows the leader check, not the pair, unlike the side and frame blocks.
        if (state.leaderCheckFails) Badge()

        PairWrite(state, SetupFields.CONTROL_LEADER)
        TakeEffect(SetupFields.CONTROL_LEADER)
    }
}

/** The frame block — two filter chips (0 and 1 = rigid). Editing needs a
 *  motor-controller population in view; boards that differ get the badge. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FrameRow(
    state: SetupState,
    pair: FramePair,
    editable: Boolean,
    actions: SetupActions,
) {
    // Only an agreeing pair maps to a chip value (rigid is 1, otherwise 0). A Differ pair yields
    // null, so no frame chip is selected unless a value is being sent.
    val agreeValue = (pair as? FramePair.Agree)?.let { if (it.rigid) 1 else 0 }
    val frameSending: Int? = state.machineSending(SetupFields.CONTROL_FRAME.key) ?: agreeValue

    Panel(Modifier.testTag(MACHINE_FRAME_TAG)) {
        PanelTitle(R.string.setup_machine_frame)
        Caption(R.string.setup_machine_frame_body)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two chips are always drawn, even with no motor controllers, but they stay
            // disabled until at least one is in view.
            listOf(0, 1).forEach { value ->
                FilterChip(
                    selected = frameSending == value,
                    onClick = { actions.chooseFrame(value) },
                    label = { Text(stringResource(frameLabel(value == 1))) },
                    enabled = editable && state.motorControllers.isNotEmpty(),
                )
            }
        }

        Text(text = frameVerdict(state, pair), color = fgMuted)
        if (pair is FramePair.Differ) Badge()

        PairWrite(state, SetupFields.CONTROL_FRAME)
        TakeEffect(SetupFields.CONTROL_FRAME)
    }
}

/** Render one machine write's per-board status lines, boards in address order.
 *  Boards without a write for the field just have no line. */
@Composable
private fun PairWrite(state: SetupState, field: SetupField) {
    // Sorting the keys gives a stable address order whatever order the map holds them in. The
    // continue drops boards that have no write for this field, so they get no line rather than an
    // empty one.
    for (board in state.boards.keys.sorted()) {
        val write = state.setupOf(board).writes[field.key] ?: continue
        val (s, tone) = writeStatus(field, write)
        ToneText(
            stringResource(R.string.setup_machine_board_line, boardLabel(state, board), s),
            tone,
            Modifier.testTag(machineWriteTag(field.key, board)),
            MaterialTheme.typography.bodySmall,
        )
    }
}
