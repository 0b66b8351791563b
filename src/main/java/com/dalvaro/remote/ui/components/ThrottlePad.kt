package com.dalvaro.remote.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.atkinson
import com.dalvaro.remote.ui.theme.bgCode
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.ixlalin.protocol.linkctl.DriveCmd

/**
 * The tall vertical throttle pad. Vertical position on the pad maps to speed: the top reads
 * Forward, the bottom Reverse, and the zero line sits at the pad's centre.
 *
 * The pad holds no state of its own; the parent holds `speed` and `engaged`. The pad reports the
 * finger's y in pixels and the pad height through [onMove], and [onRelease] fires when the touch
 * ends; the parent maps those to a signed speed.
 *
 * Draws the shared [PadFrame] with a thumb at the current speed ([drawThrottleThumb]).
 *
 * @param speed current signed target, for the thumb's position.
 * @param engaged whether a finger is down; the thumb is drawn while engaged even at zero speed.
 * @param enabled gates input and tints the pad and thumb as live.
 * @param blocked dims the FORWARD / REVERSE words and the zero line.
 * @param maxSpeed the speed that places the thumb at the top (or, negated, the bottom) of the pad.
 */
@Composable
fun ThrottlePad(
    speed: Int,
    engaged: Boolean,
    enabled: Boolean,
    blocked: Boolean,
    onMove: (y: Float, heightPx: Float) -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    maxSpeed: Int = DriveCmd.FULL_SCALE,
) {
    // size is the pad box's size, so y runs from 0 at the top to this height at the bottom.
    val gestureModifier = padGestures(
        enabled,
        { position, size -> onMove(position.y, size.height.toFloat()) },
        onRelease,
    )
    PadFrame(
        blocked = blocked,
        draw = {
            drawPadSurface(live = enabled, blocked = blocked)

            // The thumb shows while a finger is down or while the speed is not zero.
            if (engaged || speed != 0) {
                drawThrottleThumb(speed = speed, maxSpeed = maxSpeed, live = enabled)
            }
        },
        modifier = modifier.testTag(THROTTLE_TAG),
        inputModifier = gestureModifier,
    )
}

/**
 * The touch input both pads share: while a finger is down it reports its position and the pad's
 * size through [onMove]; [onRelease] fires when the touch ends. Follows the tracked pointer by its
 * position in `changes`; the gesture ends once no pointer is pressed any more.
 */
fun padGestures(
    enabled: Boolean,
    onMove: (position: Offset, size: IntSize) -> Unit,
    onRelease: () -> Unit,
): Modifier = Modifier.pointerInput(enabled) {
    // pointerInput is keyed on enabled, so toggling it restarts this block; while disabled, no
    // gesture is handled at all.
    if (!enabled) return@pointerInput
    awaitEachGesture {
        // requireUnconsumed = false lets a press that another handler already consumed still
        // start the gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        onMove(down.position, size)
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from this event, the first change stands in
            // for it, so another finger can carry on driving onMove.
            val change = event.changes.firstOrNull { it.id == down.id }
                ?: event.changes.firstOrNull()
            if (change != null && change.pressed) {
                change.consume()
                onMove(change.position, size)
            }
            // Release fires only once every pointer is up; lifting the first finger while
            // another stays down keeps the gesture going.
            if (event.changes.none { it.pressed }) {
                onRelease()
                break
            }
        }
    }
}

/**
 * The shared frame a pad is drawn into: a clipped, bordered surface with the FORWARD / REVERSE
 * words at its top and bottom.
 *
 * @param blocked dims the FORWARD / REVERSE words.
 * @param draw paints the surface behind the words.
 * @param inputModifier applied inside the clip, before the drawing.
 */
@Composable
fun PadFrame(
    blocked: Boolean,
    draw: DrawScope.() -> Unit,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(PAD_CORNER)

    // The words, dimmed while blocked.
    val labelTint = fgFaint.copy(alpha = if (blocked) BLOCKED_ALPHA else 1f)
    // The clip comes before the input modifier and the drawing, so touches and paint are bounded
    // by the rounded shape. drawBehind precedes border, so the border is painted over the surface.
    val boxModifier = modifier
        .fillMaxWidth()
        .clip(shape)
        .then(inputModifier)
        .drawBehind(draw)
        .border(1.dp, border, shape)

    Box(boxModifier, contentAlignment = Alignment.TopStart) {
        Text(
            text = stringResource(R.string.pad_forward),
            color = labelTint,
            style = PAD_WORD,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 10.dp),
        )
        Text(
            text = stringResource(R.string.pad_reverse),
            color = labelTint,
            style = PAD_WORD,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp),
        )
    }
}

/**
 * The surface a pad draws into: the dark code surface, a wash over the top half (primary while
 * live, a faint white otherwise), and the zero line across the centre. With `crossLine = true` a
 * vertical line through the centre is drawn too, in the same paint.
 *
 * @param live whether the surface is tinted as live.
 * @param blocked dims the zero line, matching the frame's labels.
 */
fun DrawScope.drawPadSurface(live: Boolean, blocked: Boolean, crossLine: Boolean = false) {
    drawRect(color = bgCode)

    // The top half, above the zero line, is the forward side and gets the wash.
    val zeroY = size.height * 0.5f
    drawRect(
        color = if (live) primary.copy(alpha = LIVE_TINT_ALPHA) else Color.White.copy(alpha = IDLE_TINT_ALPHA),
        size = Size(size.width, zeroY),
    )

    // While blocked the two alphas multiply: 0.45 * 0.6 = 0.27.
    val zeroLineTint = fgMuted.copy(alpha = (if (blocked) BLOCKED_ALPHA else 1f) * ZERO_LINE_ALPHA)
    val zeroLineStroke = ZERO_LINE_WIDTH.toPx()
    drawLine(
        color = zeroLineTint,
        start = Offset(0f, zeroY),
        end = Offset(size.width, zeroY),
        strokeWidth = zeroLineStroke,
    )
    if (crossLine) {
        val zeroX = size.width * 0.5f
        drawLine(
            color = zeroLineTint,
            start = Offset(zeroX, 0f),
            end = Offset(zeroX, size.height),
            strokeWidth = zeroLineStroke,
        )
    }
}

/**
 * A full-width rounded thumb centred on the current speed's height, in `primary` (or fgMuted when
 * not live). Speed 0 sits on the zero line, ±[maxSpeed] at the top or bottom edge; the thumb is
 * kept inside the pad.
 */
private fun DrawScope.drawThrottleThumb(speed: Int, maxSpeed: Int, live: Boolean) {
    val nubPx = THUMB_HEIGHT.toPx()
    // Returning here avoids a division by zero when maxSpeed is 0. It also avoids an invalid clamp
    // range below when the pad is shorter than the thumb, since size.height - nubPx would be
    // negative.
    if (size.width <= 0f || size.height <= nubPx || maxSpeed == 0) return

    val zeroY = size.height * 0.5f
    // Speeds beyond ±maxSpeed pin to the edge. For example, speed 16384 with maxSpeed 32767 gives
    // about 0.5.
    val fraction = (speed.toFloat() / maxSpeed.toFloat()).coerceIn(-1f, 1f)
    // Screen y grows downward, so a positive speed moves up. With a height of 400 px and a
    // fraction of 0.5: 200 - 0.5 * 200 = 100.
    val targetY = zeroY - fraction * (size.height * 0.5f)
    val fillColor = if (live) primary else fgMuted

    val halfNub = nubPx / 2f
    // This keeps the whole thumb inside the pad. At full forward targetY is 0, so the top would be
    // -halfNub and is clamped to 0.
    val nubTop = (targetY - halfNub).coerceIn(0f, size.height - nubPx)
    drawRoundRect(
        color = fillColor,
        topLeft = Offset(0f, nubTop),
        size = Size(size.width, nubPx),
        cornerRadius = CornerRadius(halfNub),
    )
}

/** Corner radius of the pad surface. */
private val PAD_CORNER = 24.dp

/** Stroke of the zero line across the pad's centre. */
private val ZERO_LINE_WIDTH = 2.dp

/** Height of the thumb drawn at the current speed. */
private val THUMB_HEIGHT = 24.dp

/** The FORWARD / REVERSE words inside the pad. */
private val PAD_WORD = TextStyle(
    fontFamily = atkinson,
    fontSize = 11.sp,
)

/** Alpha of the primary wash while live. */
private const val LIVE_TINT_ALPHA = 0.12f

/** Alpha of the white wash while not live. */
private const val IDLE_TINT_ALPHA = 0.03f

/** Alpha of the zero line. */
private const val ZERO_LINE_ALPHA = 0.6f

/** Alpha applied to the words and the zero line while blocked. */
const val BLOCKED_ALPHA = 0.45f

private const val THROTTLE_HALF_SPAN = 0.5f

/** Test tag for [ThrottlePad]. */
const val THROTTLE_TAG = "throttle_pad"
