/*
 * Renders the Machine panel's status section from one UiState snapshot: a drive line, the arm-step
 * outcome with settings-disagreement and rider-waiver notices, one row per motor controller, their
 * currents, and an optional simulate-rider toggle. MachineStatusSection calls its private helpers
 * top to bottom inside one Column, so the on-screen order is the call order. Each board row takes
 * its chip text and tone from boardSays, then adds run, rider, lockdown, fault and not-turning
 * lines only when the board's telemetry reports state. The exported test tags let UI tests find
 * the section, the drive line, each board chip and the toggle.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.MachineArm
import com.dalvaro.remote.R
import com.dalvaro.remote.RiderWaiver
import com.dalvaro.remote.SidePair
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.BoardMode
import com.dalvaro.remote.model.DriveRefusal
import com.dalvaro.remote.model.FaultCause
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.ui.components.CurrentSection
import com.dalvaro.remote.ui.theme.CautionText
import com.dalvaro.remote.ui.theme.ToneText
import com.dalvaro.remote.ui.theme.WarningText
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.Tone

/** Test tag on the drive line. */
const val STATUS_DRIVE_TAG: String = "status_drive"

/** Test tag on the Machine panel's board-status section. */
const val MACHINE_STATUS_TAG: String = "machine_status"

/** Test tag on one motor node's status chip. */
fun statusBoardTag(address: Int): String = "status_board_${boardHex(address)}"

/**
 * The machine-status section: where the machine is going, what the arm step
 * found, and what each motor board reports about itself, with the per-board
 * currents and, when shown, the simulate-rider row.
 */
@Composable
@Suppress("LongParameterList")
fun MachineStatusSection(
    state: UiState,
    showSimulateRider: Boolean,
    onSimulateRider: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Section(stringResource(R.string.status_title)) {
        Column(
            modifier = modifier.testTag(MACHINE_STATUS_TAG),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            DriveLine(state)
            MachineLines(state)
            // Rows follow the order of motorControllers, and each is labelled with nodeLabel and
            // keyed by its address.
            state.motorControllers.forEach { info -> BoardRow(state, info.address, nodeLabel(info)) }
            // Currents are paired with the same labels in the same order as the rows above, so the
            // two lists line up.
            CurrentSection(
                state.motorControllers.map { info -> nodeLabel(info) to state.currentOf(info.address) },
            )
            // The toggle appears only when the caller asks for it; its current value comes from
            // the state.
            if (showSimulateRider) {
                SimulateRiderRow(state.simulateRider, onSimulateRider)
            }
        }
    }
}

/** Where the machine is going, or precisely why not. */
@Composable
private fun DriveLine(state: UiState) {
    val modifier = Modifier.testTag(STATUS_DRIVE_TAG)
    val refusal = state.drive.refusal
    when {
        // A refusal wins over any target list, so a refused drive never names boards even when
        // targets are present; UNREAD is drawn muted, every other refusal as a warning.
        refusal != null -> {
            ToneText(
                refusalText(state, refusal, long = true),
                tone = if (refusal == DriveRefusal.UNREAD) Tone.MUTED else Tone.WARNING,
                modifier = modifier,
            )
        }
        // No refusal and no target boards gives the plain "none" line.
        state.drive.targets.boards.isEmpty() -> {
            Text(stringResource(R.string.status_drive_none), modifier = modifier, color = fgMuted)
        }
        else -> {
            // reduce throws on an empty list, which the previous branch rules out. Names are
            // joined pairwise through status_and: boards A, B, C give and(and(A, B), C). A board
            // that nodeAt cannot find is shown by its hex address instead.
            val names =
                state.drive.targets.boards
                    .map { board -> state.nodeAt(board)?.let { info -> nodeLabel(info) } ?: boardHex(board) }
                    .reduce { acc, name -> stringResource(R.string.status_and, acc, name) }
            Text(
                stringResource(R.string.status_drive, state.drive.mode.name, names),
                modifier = modifier,
                color = fg,
            )
        }
    }
}

/** Arm step outcomes, in the order the operator should care about them. */
@Composable
private fun MachineLines(state: UiState) {
    // None draws nothing here, but the disagreement and waiver checks below still run.
    when (val arm = state.machineArm) {
        MachineArm.None -> Unit
        is MachineArm.FramesDiffer -> {
            // Sorting by address keeps the list in a stable order whatever the map's iteration
            // order, e.g. "10 rigid, 11 pivoting".
            val per = arm.rigid.toSortedMap().map { (address, rigid) ->
                "${boardHex(address)} ${stringResource(frameName(rigid))}"
            }
            WarningText(stringResource(R.string.arm_frames_differ, per.joinToString(", ")))
        }
        is MachineArm.FrameUnread -> CautionText(
            stringResource(if (arm.peerFound) R.string.arm_frame_unread else R.string.arm_frame_no_peer),
        )
        is MachineArm.SideNotOneRight -> CautionText(
            stringResource(
                when (arm.pair) {
                    // Any SidePair other than BothRight or NoneRight falls through to the
                    // unknown-side text.
                    SidePair.BothRight -> R.string.arm_side_both_right
                    SidePair.NoneRight -> R.string.arm_side_none_right
                    else -> R.string.arm_side_unknown
                },
            ),
        )
    }
    // Where the boards' settings disagree, list the differences.
    if (state.machineDisagrees) {
        // Drawn after the arm outcome, so it appears beneath it.
        MachineDifferences(state)
    }
    // Whether the rider-presence requirement is (or may be) waived.
    when (state.riderWaiver) {
        // WAIVED and POSSIBLY get separate caution texts; NONE adds nothing.
        RiderWaiver.WAIVED -> CautionText(stringResource(R.string.arm_rider_waived))
        RiderWaiver.POSSIBLY -> CautionText(stringResource(R.string.arm_rider_maybe_waived))
        RiderWaiver.NONE -> Unit
    }
}

/**
 * Turns a board's rigid-frame flag into the string resource for its frame choice.
 */
private fun frameName(rigid: Boolean): Int =
    if (rigid) R.string.setup_choice_frame_rigid else R.string.setup_choice_frame_pivoting

/** One motor node's own account of itself. */
@Composable
private fun BoardRow(state: UiState, address: Int, label: String) {
    // Null when nothing has been received from this address; the chip then reads as quiet.
    val telemetry = state.telemetryOf(address)
    // The chip comes first and uses the same label as the currents list.
    val (stateRes, tone) = boardSays(telemetry)
    ToneText(
        stringResource(R.string.board_chip, label, stringResource(stateRes)),
        tone = tone,
        modifier = Modifier.padding(top = 6.dp).testTag(statusBoardTag(address)),
        style = MaterialTheme.typography.titleSmall,
    )
    val body = MaterialTheme.typography.bodySmall
    // The configuration the board reports it holds.
    ConfigLines(state, address, telemetry)
    // Configuration lines show even for a quiet board; every line below needs reported state.
    if (telemetry == null || !telemetry.hasState) return
    RunLines(address, telemetry)
    if (telemetry.riderPresent) {
        Text(stringResource(R.string.status_rider), color = primary, style = body)
    } else {
        Text(stringResource(R.string.status_no_rider), color = fgMuted, style = body)
    }
    // The rest surface only when they have something to say.
    if (telemetry.lockdown) {
        CautionText(stringResource(R.string.status_lockdown), style = body)
    }
    // One warning per fault cause, each prefixed with this board's label.
    for (cause in telemetry.faultCauses) {
        WarningText(
            stringResource(R.string.telemetry_fault_cause, label, stringResource(cause.label())),
            style = body,
        )
    }
    // Fault bit 0x40: the board's mode was demoted.
    if ((telemetry.cyclic?.fault ?: 0) and 0x40 != 0) {
        // A missing cyclic frame counts as fault 0, so no demotion line is drawn then.
        CautionText(stringResource(R.string.board_mode_demoted, label), style = body)
    }
    // Matched by node address, so a row warns only about its own motor.
    if (state.notTurning.any { it.node == address }) {
        WarningText(stringResource(R.string.status_not_turning), style = body)
    }
}

/** What each board says about itself, as one short sentence and a tone. */
private fun boardSays(telemetry: TelemetryUi?): Pair<Int, Tone> =
    when {
        // Branches are checked in order: quiet, then fault, then lockdown, then mode. A board that
        // both faults and is in lockdown therefore shows the fault, in warning tone.
        telemetry == null || !telemetry.hasState ->
            R.string.board_state_quiet to Tone.MUTED
        telemetry.anyFault -> R.string.board_state_fault to Tone.WARNING
        telemetry.lockdown -> R.string.board_state_lockdown to Tone.CAUTION
        else ->
            when (telemetry.mode) {
                // The mode is consulted only when there is state, no fault and no lockdown; modes
                // not listed read as unrecognised.
                BoardMode.OFF -> R.string.board_state_off to Tone.MUTED
                BoardMode.INIT, BoardMode.READY -> R.string.board_state_starting to Tone.MUTED
                BoardMode.RUN -> R.string.board_state_live to Tone.PRIMARY
                BoardMode.SHUTDOWN -> R.string.board_state_stopping to Tone.MUTED
                else -> R.string.board_state_unrecognised to Tone.MUTED
            }
    }

/**
 * With no else branch, adding a FaultCause case fails to compile until it is given a string here.
 */
private fun FaultCause.label(): Int =
    when (this) {
        FaultCause.COMMS_LOSS -> R.string.fault_cause_comms_loss
        FaultCause.TILT_STOP -> R.string.fault_cause_tilt_stop
        FaultCause.IMU_LOSS -> R.string.fault_cause_imu_loss
        FaultCause.LATCH_A -> R.string.fault_cause_latch_a
        FaultCause.LATCH_B -> R.string.fault_cause_latch_b
        FaultCause.MOTOR_HALL -> R.string.fault_cause_motor_hall
        FaultCause.MOTOR_CAL -> R.string.fault_cause_motor_cal
        FaultCause.MOTOR_PERIOD -> R.string.fault_cause_motor_period
        FaultCause.MOTOR_ARM -> R.string.fault_cause_motor_arm
    }

/** The simulate-rider row: its label and whether it is on. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SimulateRiderRow(
    simulateRider: Boolean,
    onSimulateRider: (Boolean) -> Unit,
) {
    // Keyed on both the callback and the current value, so the lambda is rebuilt whenever either
    // changes and always sends the opposite of what is shown.
    val toggle = remember(onSimulateRider, simulateRider) {
        { onSimulateRider(!simulateRider) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Only a long press toggles; a plain tap does nothing.
            .combinedClickable(onLongClick = toggle, onClick = {})
            .testTag(SIM_RIDER_TAG)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label sits on the left; SpaceBetween pushes the on/off text to the far right.
        Text(
            stringResource(R.string.sim_rider_label),
            color = fgMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        // On is drawn in the primary colour and off in the faint colour.
        Text(
            text = stringResource(if (simulateRider) R.string.sim_rider_on else R.string.sim_rider_off),
            color = if (simulateRider) primary else fgFaint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Test tag on the simulate-rider row. */
const val SIM_RIDER_TAG: String = "simulate_rider"
