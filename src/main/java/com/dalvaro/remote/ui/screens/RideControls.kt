package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvaro.remote.R
import com.dalvaro.remote.RiderWaiver
import com.dalvaro.remote.SidePair
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.DriveRefusal
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.ui.components.ArmToggle
import com.dalvaro.remote.ui.components.JoystickPad
import com.dalvaro.remote.ui.components.ThrottlePad
import com.dalvaro.remote.ui.theme.Tone
import com.dalvaro.remote.ui.theme.ToneText
import com.dalvaro.remote.ui.theme.primary

/**
 * The Ride surface's lower half: a [PAD_HEIGHT] slot holding the drive control (or the
 * caller's [grid]), the arm toggle under it, then up to [MAX_STATEMENTS] statements.
 * Statements are only shown when the panel draws its own pad.
 */
// Height of the pad slot; shared with the Control grid's pad column.
val PAD_HEIGHT = 280.dp
// Gap between the pad slot, the arm toggle and the statements.
val SLOT_GAP = 12.dp

/**
 * This tag is applied only to the caller's grid box. The built-in drive control does not carry it.
 */
const val RIDE_PAD_SLOT_TAG = "ride_pad_slot"
/**
 * Every statement row carries this tag, so the row count equals the number shown, at most two.
 */
const val RIDE_STATEMENT_TAG = "ride_statement"

// At most this many statements are shown.
private const val MAX_STATEMENTS = 2

@Composable
fun RideControls(
    state: UiState,
    onArmToggle: () -> Unit,
    onThrottleMove: (fork: Float, turn: Float) -> Unit,
    onJoystickMove: (fork: Float, turn: Float, forkLimit: Float, turnLimit: Float) -> Unit,
    onThrottleRelease: () -> Unit,
    modifier: Modifier = Modifier,
    /** Content drawn in the pad slot instead of the drive control. When set, no statements
     *  are shown. Null when the panel fills its own slot. */
    grid: (@Composable () -> Unit)? = null,
    /** Whether the pad slot is drawn at all; statements only show when it is. */
    padShown: Boolean = true,
    /** When set, the statements are laid out in a column of this height, below an extra gap. */
    statementsHeight: Dp? = null,
    /** Called when a statement that names a fault lamp is tapped. */
    onOpenLamp: (com.dalvaro.remote.model.FaultLamp) -> Unit = {},
    /** Called with the board address and setting key when a set-it statement is tapped. */
    onOpenSetup: (address: Int, key: com.ixlalin.protocol.store.Key) -> Unit = { _, _ -> },
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // When the pad is hidden, neither the slot nor its gap is drawn, and the arm toggle comes
        // first.
        if (padShown) {
            if (grid != null) {
                // The grid gets exactly the slot's PAD_HEIGHT box, anchored top-start.
                Box(
                    modifier = Modifier.fillMaxWidth().height(PAD_HEIGHT).testTag(RIDE_PAD_SLOT_TAG),
                    contentAlignment = Alignment.TopStart,
                ) {
                    grid()
                }
            } else {
                // DriveControl sizes itself to PAD_HEIGHT, so both branches fill the same slot
                // height.
                DriveControl(state, onThrottleMove, onJoystickMove, onThrottleRelease)
            }
            Spacer(Modifier.height(SLOT_GAP))
        }
        // The arm toggle is always drawn, whatever the pad and grid settings.
        ArmToggle(state.armed, state.canArm, onArmToggle)
        // Statements are cut after concatenation, so earlier groups push later ones out. Three
        // wheels not turning show only the first two, and no disarm, arm or missing-setting line
        // appears. Nothing is built when a grid is set or the pad is hidden.
        val statements = if (grid != null || !padShown) emptyList() else statements(state).take(MAX_STATEMENTS)
        // With a fixed height, the gap and the column are drawn even when the list is empty, so
        // the space below the arm toggle is always reserved.
        if (statementsHeight != null) {
            Spacer(Modifier.height(STATEMENTS_GAP))
            // One top-aligned column of the given height.
            Column(
                Modifier.fillMaxWidth().height(statementsHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { statements.forEach { StatementLine(it, onOpenLamp, onOpenSetup) } }
        } else {
            // Without a fixed height, the gap is added only when there is at least one statement,
            // so an empty list adds no height.
            if (statements.isNotEmpty()) Spacer(Modifier.height(SLOT_GAP))
            statements.forEach { StatementLine(it, onOpenLamp, onOpenSetup) }
        }
    }
}

/** One line of the ride panel. [lamp] is the fault it names, if any; [setup] is the
 *  (board address, setting key) a tap opens, if any. */
internal data class Statement(
    val text: String,
    val tone: Tone,
    val lamp: com.dalvaro.remote.model.FaultLamp? = null,
    val setup: Pair<Int, com.ixlalin.protocol.store.Key>? = null,
)

/** One statement on a single line, tappable when it names a lamp or a setting. A statement
 *  with a setting is followed by the set-it call in the accent colour. */
@androidx.compose.runtime.Composable
private fun StatementLine(
    statement: Statement,
    onOpenLamp: (com.dalvaro.remote.model.FaultLamp) -> Unit,
    onOpenSetup: (Int, com.ixlalin.protocol.store.Key) -> Unit,
) {
    /**
     * A lamp takes precedence over a setup. A statement carrying both only opens the lamp.
     */
    val tap = when {
        statement.lamp != null -> Modifier.clickable { onOpenLamp(statement.lamp) }
        statement.setup != null -> Modifier.clickable { onOpenSetup(statement.setup.first, statement.setup.second) }
        else -> Modifier
    }
    Row(
        Modifier
            .fillMaxWidth()
            .then(tap)
            .testTag(RIDE_STATEMENT_TAG),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The text takes the width left after the set-it call, so the call stays visible while
        // long text is cut to one line.
        ToneText(statement.text, statement.tone, Modifier.weight(1f), ride(12.sp), maxLines = 1)
        if (statement.setup != null) {
            // This gap separates the set-it call from the statement text.
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.ride_set_it),
                color = primary,
                maxLines = 1,
                style = ride(12.sp, FontWeight.Bold),
            )
        }
    }
}

/** Wheels that are not turning and, while armed, lit lamps that block arming, per board. */
@Composable
private fun ridingStatements(state: UiState): List<Statement> = buildList {
    // Wheels are sorted so the lines keep the same order across recompositions.
    state.notTurning.sorted().forEach { wheel ->
        add(
            Statement(
                stringResource(R.string.ride_not_turning, wheelName(state, wheel)),
                Tone.WARNING,
            )
        )
    }
    // Only the first lit lamp that blocks arming is named for each board.
    if (state.armed) state.lampWords.entries.sortedBy { it.key }.forEach { (address, word) ->
        val lamp = FaultLamp.lit(word).firstOrNull { it.blocksArm } ?: return@forEach
        // This is reached only when the board has a lit lamp that blocks arming. Boards without
        // one are skipped by the return above.
        add(
            Statement(
                stringResource(
                    R.string.ride_lamp_lit_armed,
                    stringResource(state.lampTitle(lamp, listOf(address))),
                    boardName(state, address, inline = true),
                ),
                Tone.WARNING,
                lamp,
            )
        )
    }
}

/** Settings the machine still needs. Muted: these are prerequisites, not failures. */
@Composable
private fun missingStatements(state: UiState): List<Statement> = state.missing.map { item ->
    val text = stringResource(
        when (item.setting) {
            com.dalvaro.remote.model.MissingSetting.WHEEL_SIZE -> R.string.ride_need_wheel_size
            com.dalvaro.remote.model.MissingSetting.WHEEL_READING -> R.string.ride_reading_wheel
            com.dalvaro.remote.model.MissingSetting.CELLS -> R.string.ride_need_cells
            com.dalvaro.remote.model.MissingSetting.CHEMISTRY_READING -> R.string.ride_reading_chemistry
            com.dalvaro.remote.model.MissingSetting.CHEMISTRY_UNKNOWN -> R.string.ride_need_chemistry
            com.dalvaro.remote.model.MissingSetting.CURRENT_CAL -> R.string.ride_need_current_cal
            com.dalvaro.remote.model.MissingSetting.CURRENT_CAL_READING -> R.string.ride_reading_current_cal
        }
    )
    // A setting without a row is never tappable, even when its board is known.
    val row = item.setting.row
    // Tappable only when both the settings row and the board are known.
    val here = if (row != null && item.board != null) item.board to row.key else null
    // The setup pair is the board address and the row key, as onOpenSetup expects.
    Statement(text, Tone.MUTED, setup = here)
}

/** Why the machine was disarmed: a fault lamp on a board, or a self-disarm. */
@Composable
private fun disarmStatements(state: UiState): List<Statement> = buildList {
    state.faultDisarm?.let { fault ->
        add(
            Statement(
                stringResource(R.string.ride_disarmed_fault, stringResource(fault.lamp.title), boardName(state, fault.address, inline = true)),
                Tone.WARNING,
                // The named lamp is a tap target.
                lamp = fault.lamp,
            )
        )
    }
    // A self-disarm follows any fault line and is muted.
    if (state.selfDisarmed) add(Statement(stringResource(R.string.ride_self_disarmed), Tone.MUTED))
}

/** Differing frames, a drive refusal, and a connection with no board to drive. */
@Composable
private fun armStatements(state: UiState): List<Statement> = buildList {
    // The trailing let makes this when an expression, so it must be exhaustive. A new MachineArm
    // subtype will not compile until it is handled here.
    when (state.machineArm) {
        is com.dalvaro.remote.MachineArm.FramesDiffer -> add(
            Statement(
                stringResource(R.string.ride_frames_differ),
                Tone.WARNING,
            )
        )
        is com.dalvaro.remote.MachineArm.SideNotOneRight ->
            Unit
        // None reports nothing, and the side and frame-unread cases are reported by
        // machineStatements.
        com.dalvaro.remote.MachineArm.None -> Unit
        is com.dalvaro.remote.MachineArm.FrameUnread -> Unit
    }.let {}
    // A null refusal means none was reported, which is what allows the no-board line below.
    val refusal = state.drive.refusal
    // An unread refusal is muted; the others warn.
    if (state.attachedNode != null && refusal != null)
        // A refusal is shown only while a node is attached. The short form is used here.
        add(Statement(refusalText(state, refusal, long = false), if (refusal == DriveRefusal.UNREAD) Tone.MUTED else Tone.WARNING))
    // Only when no refusal was reported.
    if (state.isConnected && refusal == null && state.drive.targets.boards.isEmpty()) add(Statement(stringResource(R.string.ride_no_board), Tone.MUTED))
}

/** The rider waiver and the machine's frame and side lines, all in the caution tone. */
@Composable
private fun machineStatements(state: UiState): List<Statement> = buildList {
    // Exhaustive for the same reason as in armStatements, so a new RiderWaiver value must be
    // handled here.
    when (state.riderWaiver) {
        RiderWaiver.WAIVED -> add(Statement(stringResource(R.string.ride_rider_waived), Tone.CAUTION))
        RiderWaiver.POSSIBLY -> add(Statement(stringResource(R.string.ride_rider_maybe_waived), Tone.CAUTION))
        RiderWaiver.NONE -> Unit
    }.let {}
    // Null means no frame or side line for this state.
    val frameLine = when (val arm = state.machineArm) {
        is com.dalvaro.remote.MachineArm.FrameUnread ->
            if (arm.peerFound) R.string.ride_frame_unread else R.string.ride_frame_no_peer
        is com.dalvaro.remote.MachineArm.SideNotOneRight -> when (arm.pair) {
            // Any pair other than these two falls to the unknown-side line.
            SidePair.BothRight -> R.string.ride_side_both_right
            SidePair.NoneRight -> R.string.ride_side_none_right
            else -> R.string.ride_side_unknown
        }
        // Differing frames are reported by armStatements.
        com.dalvaro.remote.MachineArm.None,
        is com.dalvaro.remote.MachineArm.FramesDiffer -> null
    }
    // A null frame line adds nothing.
    frameLine?.let { add(Statement(stringResource(it), Tone.CAUTION)) }
}

/** Everything the panel has to report, in display order. */
@Composable
private fun statements(state: UiState): List<Statement> =
    ridingStatements(state) + disarmStatements(state) + armStatements(state) + runStatements(state) + machineStatements(state) + missingStatements(state)

/** The sentence for a [DriveRefusal]; [long] picks the long form. NOT_TWO names the derived
 *  drive mode and the number of motor controllers. */
@Composable
fun refusalText(state: UiState, refusal: DriveRefusal, long: Boolean): String {
    // With no derived mode the mode name is empty, and NOT_TWO still formats.
    val modeName = state.drive.derived?.name.orEmpty()
    return when (refusal) {
        DriveRefusal.UNREAD -> stringResource(
            if (long) R.string.drive_refusal_unread_long else R.string.drive_refusal_unread,
        )
        DriveRefusal.DISAGREE -> stringResource(if (long) R.string.drive_refusal_disagree_long else R.string.drive_refusal_disagree)
        // The format arguments are the mode name, then the controller count.
        DriveRefusal.NOT_TWO -> stringResource(
            if (long) R.string.drive_refusal_not_two_long else R.string.drive_refusal_not_two,
            modeName, state.motorControllers.size,
        )
        DriveRefusal.NO_LEADER -> stringResource(
            if (long) R.string.drive_refusal_no_leader_long else R.string.drive_refusal_no_leader,
        )
        DriveRefusal.NO_RIGHT_WHEEL -> stringResource(
            if (long) R.string.drive_refusal_no_right_long else R.string.drive_refusal_no_right,
        )
    }
}

/** The ride pad: a joystick when the drive mode has a turn axis, a throttle otherwise,
 *  at full width and [PAD_HEIGHT] tall. */
@androidx.compose.runtime.Composable
private fun DriveControl(
    state: UiState,
    onThrottleMove: (fork: Float, turn: Float) -> Unit,
    onJoystickMove: (fork: Float, turn: Float, forkLimit: Float, turnLimit: Float) -> Unit,
    onThrottleRelease: () -> Unit,
) {
    // Both pads share this frame, so switching drive mode keeps the slot size.
    val frame = Modifier
        .fillMaxWidth()
        .height(PAD_HEIGHT)
    // The pad only drives while connected and armed.
    val live = state.isConnected && state.armed
    when {
        // A drive mode with a turn axis gets the joystick, which also reports steer and the axis
        // limits.
        state.driveMode?.hasTurnAxis == true -> JoystickPad(
            state.throttleSpeed,
            state.steer,
            state.engaged,
            enabled = live,
            blocked = state.armBlocked,
            onJoystickMove,
            onThrottleRelease,
            frame,
        )
        else -> ThrottlePad(
            state.throttleSpeed,
            state.engaged,
            enabled = live,
            blocked = state.armBlocked,
            onThrottleMove,
            onThrottleRelease,
            frame,
        )
    }
}

// Gap above a fixed-height statements column.
private val STATEMENTS_GAP = 8.dp
