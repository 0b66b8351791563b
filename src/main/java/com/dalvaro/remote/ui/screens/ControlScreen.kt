package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.FrameStats
import com.dalvaro.remote.model.MachineTravel
import com.dalvaro.remote.model.totalKmText
import com.dalvaro.remote.model.tripKmText
import com.dalvaro.remote.ui.theme.bgCode
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.CautionGlyph
import com.dalvaro.remote.ui.theme.CautionText
import java.util.Locale

/**
 * Shared by the ride-off card, the ride controls and the bottom stack, so their edges line up.
 */
private val GUTTER = 24.dp

/** Fixed statements row height */
private val STATEMENTS_HEIGHT = 32.dp

/** Fixed trip line height */
private val TRIP_LINE_HEIGHT = 20.dp

/** Fixed debug line height */
private val DEBUG_LINE_HEIGHT = 14.dp

/** Fixed bottom margin below debug line */
private val BOTTOM_MARGIN = 8.dp

/**
 * Both the 8dp disc and the caution glyph sit in a box of this size, so the label doesn't shift
 * when a board's telemetry comes or goes.
 */
private val DOT_BOX = 10.dp

const val RIDE_TRIP_TAG = "ride_trip"
const val RIDE_BOARDS_OFF_TAG = "ride_boards_off"
const val RIDE_CHIP_TAG = "ride_chip"
const val RIDE_TURN_TAG = "ride_turn"

const val FRAME_STATS_TAG = "frame_stats"

/**
 * The ride screen body: the top instruments (or the ride-off card while the boards are off),
 * the ride controls, the trip line and an optional frame-stats debug line, plus the lamp
 * sheet for a picked fault lamp.
 */
@Composable
fun ControlScreen(
    state: UiState,
    onArmToggle: () -> Unit,
    onThrottleMove: (Float, Float) -> Unit,
    onJoystickMove: (Float, Float, Float, Float) -> Unit,
    onThrottleRelease: () -> Unit,
    modifier: Modifier = Modifier,
    onHorn: ((Boolean) -> Unit)? = null,
    showFrameStats: Boolean = false,
    /** Open setup at the given board and row; the throttle is released first */
    onOpenSetup: (Int, Key) -> Unit = { _, _ -> },
) {
    /** The fault lamp whose sheet is open — null when dismissed */
    var lamp by rememberSaveable { mutableStateOf<FaultLamp?>(null) }

    // Release the throttle whenever the pad goes away
    val release = rememberUpdatedState(onThrottleRelease)
    // True exactly when the boards are off or the grid is handed to the controls. Keep it in step
    // with the grid condition below.
    val padGone = state.boardsOff || (state.gridShows && !state.armed)
    // Keyed on the flag, so it runs on first composition and on each change. The release fires
    // whenever the flag turns true, including when the screen opens with it already true.
    // rememberUpdatedState lets it call the latest callback without restarting.
    LaunchedEffect(padGone) { if (padGone) release.value() }

    // The throttle is released before the lamp is set, so the sheet never opens with the throttle
    // still held.
    val onLampPick: (FaultLamp) -> Unit = { picked ->
        onThrottleRelease()
        lamp = picked
    }
    // Opening setup releases the throttle first
    val onOpenSetupRow = remember(onThrottleRelease, onOpenSetup) {
        { address: Int, row: Key ->
            onThrottleRelease()
            // The release comes first, so setup opens with the throttle already let go.
            onOpenSetup(address, row)
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Top instruments
        if (state.boardsOff) {
            // Both top branches take weight(1f). The instruments absorb the leftover height, and
            // the controls and bottom stack keep their fixed heights whichever branch shows.
            BoardsOffCard(
                state = state,
                modifier = Modifier
                    .padding(horizontal = GUTTER)
                    .fillMaxWidth()
                    .weight(1f),
            )
            Spacer(Modifier.height(SLOT_GAP))
        } else {
            RideInstruments(
                state = state,
                modifier = Modifier.weight(1f),
                onHorn = onHorn,
            )
            Spacer(Modifier.height(SLOT_GAP))
        }

        // Same condition as the second half of padGone. Changing one without the other leaves the
        // throttle held while the grid shows, or releases it with no grid shown.
        val grid: (@Composable () -> Unit)? = if (state.gridShows && !state.armed) {
            { FaultGrid(state = state, onOpen = onLampPick) }
        } else {
            null
        }

        // Ride controls; disabled rather than hidden while the boards are off
        RideControls(
            state = state,
            onArmToggle = onArmToggle,
            onThrottleMove = onThrottleMove,
            onJoystickMove = onJoystickMove,
            onThrottleRelease = onThrottleRelease,
            modifier = Modifier.padding(horizontal = GUTTER),
            grid = grid,
            statementsHeight = STATEMENTS_HEIGHT,
            onOpenLamp = onLampPick,
            onOpenSetup = onOpenSetupRow,
        )

        // Bottom stack — its own padding keeps the debug line off the device edge
        Column(
            modifier = Modifier
                .padding(horizontal = GUTTER)
                .padding(bottom = BOTTOM_MARGIN),
        ) {
            // Kept while the boards are off, only with blank text. The fixed-height line holds its
            // space, so the controls don't jump when the boards come back.
            TripLine(state = state, blank = state.boardsOff)

            if (showFrameStats) {
                Text(
                    text = frameStatsLine(state.frameStats),
                    modifier = Modifier
                        .height(DEBUG_LINE_HEIGHT)
                        .testTag(FRAME_STATS_TAG),
                    color = fgFaint,
                    maxLines = 1,
                    style = ride(fontSize = 10.sp),
                )
            }
        }
    }

    // Lamp sheet for the picked fault lamp, dismiss only
    lamp?.let { current ->
        LampSheet(
            state = state,
            lamp = current,
            onDismiss = { lamp = null },
        )
    }
}

/** The ride-off card shown while the boards are off */
@Composable
private fun BoardsOffCard(
    state: UiState,
    modifier: Modifier = Modifier,
) {
    // One shape serves the clip, the background and the border, so all three share the same
    // corners.
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .testTag(RIDE_BOARDS_OFF_TAG)
            .clip(shape)
            .background(color = bgCode)
            .border(width = 1.dp, color = border, shape = shape)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PowerGlyph(size = 40.dp)
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.ride_off_title),
            color = fg,
            style = ride(22.sp, FontWeight.Bold),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.ride_off_action),
            color = fg,
            style = ride(16.sp),
        )
        Spacer(Modifier.height(16.dp))
        // Names the link being waited on
        Text(
            text = stringResource(R.string.ride_off_waiting, state.linkName),
            color = fgMuted,
            style = ride(14.sp),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

// Arc angles and the bar's end as a fraction of the radius
private const val POWER_ARC_START = -60f
/**
 * Angles run clockwise from three o'clock. Starting at -60° and sweeping 300° ends at 240°, which
 * leaves a 60° gap centred on twelve o'clock.
 */
private const val POWER_ARC_SWEEP = 300f
/**
 * The bar stops this fraction of the radius above the centre; with a 17dp radius that is 1.7dp
 * above it.
 */
private const val POWER_BAR_END = 0.1f

/** The ride-off card's power glyph — a 300° arc opening at the top with a short bar
 * reaching down from the opening toward the center */
@Composable
private fun PowerGlyph(size: Dp) {
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 3.dp.toPx()
        val radius = this.size.minDimension / 2f - stroke
        val centerX = this.size.width / 2f
        // Shifted down half a stroke while the radius loses a full stroke. On the square canvas
        // the arc's outer edge then meets the bottom edge, and the bar's rounded top stays half a
        // stroke below the top. For 40dp and a 3dp stroke, the radius is 17dp and the centre sits
        // 21.5dp down.
        val centerY = this.size.height / 2f + stroke / 2f
        drawArc(
            color = fgMuted,
            startAngle = POWER_ARC_START,
            sweepAngle = POWER_ARC_SWEEP,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(centerX - radius, centerY - radius),
            size = androidx.compose.ui.geometry.Size(2f * radius, 2f * radius),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Starts half a stroke above the circle's path, level with the arc's outer edge.
        drawLine(
            color = fgMuted,
            start = androidx.compose.ui.geometry.Offset(centerX, centerY - radius - stroke / 2f),
            end = androidx.compose.ui.geometry.Offset(centerX, centerY - radius * POWER_BAR_END),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * The trip-meter line: trip and total distance, laid out at a fixed height on one line.
 * Empty when blanked, when the machine travel is not a Distance, or when there is no trip.
 */
@Composable
private fun TripLine(
    state: UiState,
    blank: Boolean,
) {
    val distance = state.machineTravel as? MachineTravel.Distance
    val trip = state.trip.trip(distance)
    // A non-Distance travel or a missing trip also gives empty text. The Text is still laid out at
    // its full fixed height.
    val text = if (blank || distance == null || trip == null) {
        ""
    } else {
        stringResource(
            R.string.ride_trip,
            tripKmText(trip),
            totalKmText(distance.millimetres),
        )
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .height(TRIP_LINE_HEIGHT)
            .testTag(RIDE_TRIP_TAG),
        color = fgMuted,
        style = ride(fontSize = 14.sp),
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/**
 * The top bar's status row: a link dot and label per board slot, the turn-axis chip when it
 * applies, and the lamp-test or low-battery chip at the end.
 */
@Composable
fun RideTopBarStatus(
    state: UiState,
    modifier: Modifier = Modifier,
    /** The turn chip's tap, called with the flipped turn axis */
    onTurnAxis: (Boolean) -> Unit = {},
) {
    Row(
        modifier = modifier.padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (slot in state.slots.all) {
            Box(
                modifier = Modifier.size(DOT_BOX),
                contentAlignment = Alignment.Center,
            ) {
                if (state.telemetryOf(slot.address) != null) {
                    // Solid grey disc while the board's telemetry arrives
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(fgMuted, CircleShape),
                    )
                } else {
                    // Caution glyph while no telemetry arrives
                    CautionGlyph(size = DOT_BOX)
                }
            }
            Spacer(Modifier.width(4.dp))
            Text(
                text = slotLabel(slot),
                modifier = Modifier.testTag(linkDotTag(slot.address)),
                color = fgMuted,
                style = ride(fontSize = 11.sp),
            )
            Spacer(Modifier.width(10.dp))
        }

        // The turn-axis chip: its tap flips the axis; greyed and not clickable while armed
        if (state.turnAxisApplies) {
            val label = stringResource(
                if (state.turnAxis) R.string.ride_turn_on else R.string.ride_turn_off,
            )
            // Keyed on state, so the lambda flips the current axis value rather than one captured
            // earlier.
            val onClick = remember(state, onTurnAxis) {
                { onTurnAxis(!state.turnAxis) }
            }
            // clickable comes before padding, so the 8dp vertical padding is part of the tap
            // target.
            Text(
                text = label,
                modifier = Modifier
                    .clickable(enabled = !state.armed, onClick = onClick)
                    .padding(vertical = 8.dp)
                    .testTag(RIDE_TURN_TAG),
                color = if (state.armed) fgFaint else fgMuted,
                style = ride(fontSize = 12.sp, weight = FontWeight.Bold, letterSpacing = 0.8.sp),
            )
        }

        // Takes the free width, pushing the lamp-test or battery chip to the row's end.
        Spacer(Modifier.weight(1f))
        // The lamp-test chip takes precedence over the low-battery chip
        if (state.lampTest) {
            Text(
                text = stringResource(R.string.ride_lamp_test),
                modifier = Modifier.testTag(RIDE_CHIP_TAG),
                color = fgMuted,
                style = ride(fontSize = 12.sp, letterSpacing = 1.sp),
            )
        } else if (state.batteryIsLow) {
            CautionText(
                stringResource(R.string.ride_battery_low),
                Modifier.testTag(RIDE_CHIP_TAG),
                ride(fontSize = 12.sp, weight = FontWeight.Bold, letterSpacing = 0.8.sp),
            )
        }
    }
}

/** The debug line text: per board in address order, board hex, frames, then longest gap in seconds */
internal fun frameStatsLine(stats: Map<Int, FrameStats>): String =
    stats.toSortedMap().entries.joinToString("   ") { (address, stat) ->
        "${boardHex(address)} ${stat.frames} · gap ${"%.2f".format(Locale.ROOT, stat.longestGapMs / MS_PER_S)} s"
    }

/**
 * A Double, so the gap divides with its fraction kept. A 1234 ms gap shows as "gap 1.23 s", with a
 * dot as the decimal mark under Locale.ROOT whatever the device locale.
 */
private const val MS_PER_S = 1000.0

/** The top bar's link-dot test tag (board hex) */
fun linkDotTag(address: Int): String = "link_dot_${boardHex(address)}"
