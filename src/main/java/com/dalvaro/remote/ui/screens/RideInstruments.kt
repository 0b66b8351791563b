package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.BatteryReading
import com.dalvaro.remote.model.CurrentReading
import com.dalvaro.remote.model.RING_SEGMENTS
import com.dalvaro.remote.model.RideSlot
import com.dalvaro.remote.model.SlotSide
import com.dalvaro.remote.model.SpeedReading
import com.dalvaro.remote.model.angleText
import com.dalvaro.remote.model.litSegments
import com.dalvaro.remote.model.phaseFill
import com.dalvaro.remote.model.ringScale
import com.dalvaro.remote.model.speedText
import com.dalvaro.remote.ui.components.HornButton
import com.dalvaro.remote.ui.theme.bgCode
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.caution
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.neon
import com.dalvaro.remote.ui.theme.primary

import kotlin.math.abs

// Divisor turning the reported attitude angles into degrees for the horizon.
private const val CENTI = 100f

// Degrees left blank at each end of a ring segment.
private const val RING_GAP = 1.2f

// The ring's start angle; its 240° sweep runs 150° → 390°, leaving the bottom open.
private const val RING_START = 150f

// Degrees spanned by the ring's ten segments together.
private const val RING_SWEEP = 240f

// The pitch-ladder marks' half-width, as a fraction of the horizon radius.
private const val LADDER_HALF = 0.30f

// Alpha of the pitch-ladder marks.
private const val LADDER_ALPHA = 0.6f

// The aircraft symbol's arms, as fractions of the horizon radius: short
// horizontal lines either side of the centre dot.
private const val SYMBOL_INNER = 0.15f

private const val SYMBOL_OUTER = 0.55f

// The pitch ladder's marks, degrees either side of level.
private const val LADDER_DEGREES = 10f

// Alpha of the horizon's sky tint; the ground is drawn in the elevated
// background colour.
private const val SKY_ALPHA = 0.35f

// The speed figure's size at full scale.
private const val SPEED_SP = 88f

// The speed figure's line height at full scale.
private const val SPEED_LINE_SP = 96f

/**
 * The tag is built from the lowercased side name, so tests must build it the same way.
 */
fun ridePhaseTag(side: SlotSide): String = "ride_phase_${side.name.lowercase()}"

// Full height of the instrument block at full scale.
internal val INSTRUMENTS_HEIGHT = 276.dp
private val RING_CENTRE_Y = 118.dp
private val RING_RADIUS = 104.dp
private val RING_STROKE = 12.dp
private val SPEED_BOX = 132.dp
private val SPEED_WORDS_WIDTH = 168.dp
/**
 * This is the ring's inner diameter. The stroke straddles the radius, so 2 × 104 − 12 = 196dp at
 * full scale.
 */
private val RING_INNER = RING_RADIUS * 2 - RING_STROKE
/**
 * At full scale the ring's lowest segment ends near 118 + 104 × sin 30° ≈ 170dp plus half the
 * stroke, so the pack line at 198dp clears the open bottom.
 */
private val PACK_TOP = 198.dp
private val CORNER_HEIGHT = 86.dp
private val CORNER_BOTTOM = 40.dp
private val CORNER_WIDTH = 72.dp
private val CORNER_INSET = 20.dp
private val HORIZON_SIZE = 40.dp
private val HORIZON_DP_PER_DEGREE = 2.dp
private val PHASE_FROM_BOTTOM = 32.dp
private val PHASE_INSET = 24.dp
private val PHASE_GAP = 64.dp

// Test tags for the riding page's instruments.
const val RIDE_INSTRUMENTS_TAG = "ride_instruments"
const val RIDE_SPEED_TAG = "ride_speed"
const val RIDE_REVERSE_TAG = "ride_reverse"
const val RIDE_PACK_TAG = "ride_pack"

@Composable
fun RideInstruments(
    state: UiState,
    modifier: Modifier = Modifier,
    onHorn: ((Boolean) -> Unit)? = null,
) {
    val reading = state.ring.second
    val batteryIsLow = state.batteryIsLow
    BoxWithConstraints(modifier.fillMaxWidth(), Alignment.Center) {
        // Capped at 276dp, so taller space never enlarges the instruments beyond full scale.
        val height = minOf(maxHeight, INSTRUMENTS_HEIGHT)
        val scale = ringScale(height.value)
        Box(Modifier.fillMaxWidth().height(height).testTag(RIDE_INSTRUMENTS_TAG)) {
            BatteryRing(reading, batteryIsLow, scale)
            Speed(this@Box, state.speed, scale)
            PackLine(this@Box, reading, batteryIsLow, scale)

            // The corners and phase bars are positioned from the capped height with unscaled
            // offsets. At full height the corners start at 276 − 40 − 86 = 150dp and the bars at
            // 244dp.
            val cornerTop = height - CORNER_BOTTOM - CORNER_HEIGHT
            state.slots.left?.let {
                AttitudeCorner(state, it, Modifier.offset(CORNER_INSET, cornerTop))
            }
            state.slots.right?.let {
                // After aligning to TopEnd, the negative x offset insets the right corner by the
                // same 20dp as the left one.
                AttitudeCorner(state, it, Modifier.align(Alignment.TopEnd).offset(-CORNER_INSET, cornerTop))
            }
            PhaseBars(this@Box, state, height - PHASE_FROM_BOTTOM, onHorn)
        }
    }
}

@Composable
private fun BatteryRing(reading: BatteryReading, low: Boolean, scale: Float) {
    // Only a Charge reading lights any segments; the other readings leave the whole ring in
    // bgCode.
    val litCount = if (reading is BatteryReading.Charge) {
        litSegments(reading.percent)
    } else 0
    // A low battery recolours the lit segments; the unlit ones stay bgCode.
    val litColor = if (low) caution else primary
    Canvas(Modifier.fillMaxWidth().height(INSTRUMENTS_HEIGHT * scale)) {
        val center = Offset(size.width / 2f, (RING_CENTRE_Y * scale).toPx())
        val radius = (RING_RADIUS * scale).toPx()
        val stroke = Stroke(width = (RING_STROKE * scale).toPx(), cap = StrokeCap.Butt)
        // Each of the ten segments gets 24° and draws 21.6° of it, with a 1.2° gap at each end.
        // Segment 0 runs 151.2° to 172.8°, and canvas angles go clockwise from three o'clock.
        repeat(RING_SEGMENTS) { i ->
            drawArc(
                color = if (i < litCount) litColor else bgCode,
                startAngle = i * (RING_SWEEP / RING_SEGMENTS) + RING_START + RING_GAP,
                sweepAngle = RING_SWEEP / RING_SEGMENTS - 2 * RING_GAP,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = stroke,
            )
        }
    }
}

// The speed figure, centred on the ring's centre, with its unit or a status
// line below it.
@Composable
private fun Speed(scope: BoxScope, reading: SpeedReading, scale: Float) {
    val m = with(scope) {
        // The box is centred on the ring centre, so its top is at 118 − 66 = 52dp at full scale.
        Modifier.align(Alignment.TopCenter).offset(y = (RING_CENTRE_Y - SPEED_BOX / 2f) * scale)
            .fillMaxWidth().height(SPEED_BOX * scale)
    }
    Column(modifier = m, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        val figure = when (reading) {
            is SpeedReading.Kmh -> speedText(reading.shown)
            SpeedReading.Silent, is SpeedReading.NoSpeed -> stringResource(R.string.ride_figure_none)
        }
        // A missing figure is drawn faint.
        Text(
            text = figure,
            style = speedStyle(scale),
            color = if (reading is SpeedReading.Kmh) fg else fgFaint,
            modifier = Modifier.testTag(RIDE_SPEED_TAG),
        )
        when (reading) {
            is SpeedReading.Kmh -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ride_kmh), style = ride(14.sp), color = fgMuted)
                // Only a negative speed adds the reverse label; zero does not.
                if (reading.kmh < 0.0) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.ride_reverse),
                        style = ride(14.sp, FontWeight.Bold),
                        color = fg,
                        modifier = Modifier.testTag(RIDE_REVERSE_TAG),
                    )
                }
            }
            // No speed figure: the unit alone, faint.
            is SpeedReading.NoSpeed -> Text(
                stringResource(R.string.ride_kmh),
                style = ride(14.sp),
                color = fgFaint,
            )
            SpeedReading.Silent -> Text(
                stringResource(R.string.ride_no_board_reporting),
                style = ride(12.sp),
                color = fgMuted,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                // Kept inside the ring on small screens.
                modifier = Modifier.widthIn(max = minOf(SPEED_WORDS_WIDTH, RING_INNER * scale)),
            )
        }
    }
}

// The pack voltage and charge line under the ring.
@Composable
private fun PackLine(scope: BoxScope, reading: BatteryReading, low: Boolean, scale: Float) {
    val text = when (reading) {
        BatteryReading.NoReading -> stringResource(R.string.ride_no_pack_voltage)
        is BatteryReading.Unjudged -> stringResource(
            R.string.ride_pack_volts,
            reading.volts,
        )
        is BatteryReading.Charge -> stringResource(
            R.string.ride_pack,
            reading.volts,
            reading.percent,
        )
    }
    // A low battery overrides the other colours, so every reading kind turns caution.
    val color = if (low) caution else if (reading is BatteryReading.Charge) fg else fgMuted
    Text(
        text,
        style = ride(18.sp, FontWeight.Bold),
        color = color,
        textAlign = TextAlign.Center,
        modifier = with(scope) { Modifier.align(Alignment.TopCenter) }.offset(y = PACK_TOP * scale)
            .testTag(RIDE_PACK_TAG),
    )
}

// A slot's label, mini horizon and pitch/roll figures.
@Composable
private fun AttitudeCorner(state: UiState, slot: RideSlot, modifier: Modifier = Modifier) {
    val ui = state.telemetryOf(slot.address)
    val cyclic = ui?.cyclic
    // Only an explicit model 0 counts as missing. An address with no entry in imuModel is not
    // missing and still shows its attitude.
    val imuMissing = state.imuModel[slot.address] == 0 // IMU model 0: none reported
    val attitude = if (cyclic == null || imuMissing) {
        null
    } else {
        // The raw angles are hundredths of a degree, so 1250 becomes 12.5°.
        cyclic.pitch / CENTI to cyclic.roll / CENTI
    }

    Column(modifier = modifier.width(CORNER_WIDTH), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = slotLabel(slot), style = ride(11.sp, FontWeight.Bold), color = neon)

        Spacer(Modifier.height(2.dp))
        MiniHorizon(attitude, HORIZON_SIZE)
        Spacer(Modifier.height(4.dp))
        // No IMU, no attitude reported yet, or the pitch and roll figures.
        when {
            // This is checked before cyclic, so a board reporting model 0 shows the no-IMU text
            // even when attitude values are present.
            imuMissing ->
                Text(
                    stringResource(R.string.ride_no_imu),
                    style = ride(10.sp),
                    color = fgMuted,
                )
            cyclic == null -> {
                Text(stringResource(R.string.ride_pitch_none), style = ride(10.sp), color = fgMuted)
                Text(stringResource(R.string.ride_roll_none), style = ride(10.sp), color = fgMuted)
            }
            else -> {
                // The text figures format the raw values, not the divided degrees drawn in the
                // horizon.
                Text(
                    stringResource(R.string.ride_pitch, angleText(cyclic.pitch)),
                    style = ride(10.sp),
                    color = fgMuted,
                )
                Text(
                    stringResource(R.string.ride_roll, angleText(cyclic.roll)),
                    style = ride(10.sp),
                    color = fgMuted,
                )
            }
        }
    }
}

// Without an attitude only the rim is drawn, never a guessed horizon.
@Composable
private fun MiniHorizon(attitude: Pair<Float, Float>?, size: Dp) {
    Canvas(Modifier.size(size)) {
        val r = this.size.minDimension / 2f
        val cx = this.size.center

        if (attitude != null) {
            val (pitchDeg, rollDeg) = attitude

            // roll rotates the whole horizon.
            val clip = Path().apply { addOval(Rect(cx, r)) }
            val px = HORIZON_DP_PER_DEGREE.toPx()
            clipPath(clip) {
                // The horizon turns opposite to the reported roll, about the disc's centre, while
                // the aircraft symbol below stays level.
                rotate(-rollDeg, cx) {
                    // Pitch moves the horizon 2dp per degree, downward for positive pitch, clamped
                    // to ±r so the line never leaves the disc. With r = 20dp, 5° puts it 10dp
                    // below centre and anything past 10° pins it to the rim.
                    val horizonY = cx.y + (pitchDeg * px).coerceIn(-r, r)
                    // Both fills reach 2r past the centre and are 4r wide so that, once rotated by
                    // any roll, they still cover the whole clipped circle. The sky's height runs
                    // from that far top edge down to the horizon line.
                    drawRect(
                        neon.copy(alpha = SKY_ALPHA),
                        topLeft = Offset(cx.x - r * 2, cx.y - r * 2),
                        size = Size(r * 4f, horizonY - (cx.y - r * 2)),
                    )
                    drawRect(
                        bgElevated,
                        topLeft = Offset(cx.x - r * 2, horizonY),
                        size = Size(r * 4f, r * 4f),
                    )
                    drawLine(
                        fgMuted,
                        start = Offset(cx.x - r * 2, horizonY),
                        end = Offset(cx.x + r * 2, horizonY),
                        strokeWidth = 1.5.dp.toPx(),
                    )
                    // pitch ladder marks either side of level
                    for (deg in listOf(-LADDER_DEGREES, LADDER_DEGREES)) {
                        // The ladder marks are not clamped like the horizon, so at steep pitch the
                        // clip hides one or both of them.
                        val y = horizonY - (deg * px)
                        drawLine(
                            fgMuted.copy(alpha = LADDER_ALPHA),
                            start = Offset(cx.x - r * LADDER_HALF, y),
                            end = Offset(cx.x + r * LADDER_HALF, y),
                            strokeWidth = 1.0.dp.toPx(),
                        )
                    }
                }
            }
        }

        // rim, then the fixed aircraft symbol
        drawCircle(border, radius = r, center = cx, style = Stroke(1.0.dp.toPx()))
        // The symbol is drawn after the rim so it sits on top. It is drawn outside the rotation so
        // it never tilts.
        if (attitude != null) {
            val arm = 2.0.dp.toPx()
            for (sign in listOf(-1f, 1f)) {
                // With r = 20dp the arms run from 3dp to 11dp either side of the centre.
                val reach = sign * r
                drawLine(
                    fg,
                    start = Offset(cx.x + SYMBOL_INNER * reach, cx.y),
                    end = Offset(cx.x + reach * SYMBOL_OUTER, cx.y),
                    strokeWidth = arm,
                    cap = StrokeCap.Round,
                )
            }
            drawCircle(fg, radius = 1.6.dp.toPx(), center = cx)
        }
    }
}

// Both slots' phase-current bars in a row, with the horn overlaid in the middle.
@Composable
private fun PhaseBars(scope: BoxScope, state: UiState, top: Dp, onHorn: ((Boolean) -> Unit)?) {
    Box(Modifier.fillMaxWidth().offset(y = top)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = PHASE_INSET),
            horizontalArrangement = Arrangement.spacedBy(PHASE_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty slot still takes its weighted Box, so the other bar keeps its side and its
            // half of the width.
            listOf(state.slots.left, state.slots.right).forEach { slot ->
                Box(Modifier.weight(1f)) { if (slot != null) PhaseBar(state, slot) }
            }
        }
        // The horn overlays the centre of the bar row.
        if (onHorn != null) {
            // matchParentSize centres the horn over the whole bar row, which places it in the 64dp
            // gap between the bars.
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                HornButton(onHorn)
            }
        }
    }
}

// One slot's label, motor-current figure and bar; the bar fills against the
// slot's current limit.
@Composable
private fun PhaseBar(state: UiState, slot: RideSlot) {
    // A board with no telemetry reads as silent rather than its last stored figure.
    val reading = if (state.telemetryOf(slot.address) == null) {
        CurrentReading.Silent
    } else {
        state.currentOf(slot.wheel)
    }
    val text = when (reading) {
        is CurrentReading.Amps -> stringResource(R.string.ride_phase_amps, abs(reading.motor))
        CurrentReading.MotorsOff -> stringResource(R.string.ride_phase_off)
        // Coasting shows zero amps.
        CurrentReading.Coasting -> stringResource(R.string.ride_phase_amps, 0f)
        CurrentReading.Silent, CurrentReading.Unscaled -> stringResource(R.string.ride_phase_none)
    }
    // A null fill, such as from a missing limit for this wheel, leaves the track empty.
    val fill = phaseFill(reading, state.currentLimit[slot.wheel])
    Column {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(slotLabel(slot), style = ride(12.sp), color = fgMuted)
            Spacer(Modifier.weight(1f))
            Text(
                text,
                style = ride(15.sp, FontWeight.Bold),
                color = fg,
                modifier = Modifier.testTag(ridePhaseTag(slot.side)),
            )
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.ride_phase_word), style = ride(11.sp), color = fgFaint, modifier = Modifier.padding(bottom = 1.dp))
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(bgCode)) {
            // No bar without a positive fill.
            if (fill != null && fill > 0f) {
                // The fill is the fraction of the track's width; 0.5 covers half of it.
                Box(Modifier.fillMaxWidth(fill).fillMaxHeight().clip(CircleShape).background(primary))
            }
        }
    }
}

// The speed figure and its line box scale with the ring so a compact phone
// shrinks the figure with it.
private fun speedStyle(scale: Float): TextStyle = ride((SPEED_SP * scale).sp, FontWeight.Bold).copy(
    // Centred and trimmed on both sides so the digits sit in the middle of the box.
    lineHeight = (SPEED_LINE_SP * scale).sp,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
