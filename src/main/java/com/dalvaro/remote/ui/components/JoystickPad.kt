package com.dalvaro.remote.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.ixlalin.protocol.linkctl.DriveCmd

/**
 * The two-axis pad for drive modes with a turn axis: vertical position is speed as on
 * [ThrottlePad], horizontal position is steer (right of centre turns right).
 *
 * Like [ThrottlePad] it holds no state; it reports the finger's y and x in pixels and the pad's
 * height and width through [onMove], and [onRelease] fires when the touch ends.
 *
 * @param speed current signed target, for the thumb's height.
 * @param steer current signed steer, for the thumb's sideways place.
 */
@Composable
fun JoystickPad(
    speed: Int,
    steer: Int,
    engaged: Boolean,
    enabled: Boolean,
    blocked: Boolean,
    onMove: (y: Float, x: Float, heightPx: Float, widthPx: Float) -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    maxSpeed: Int = DriveCmd.FULL_SCALE,
) {
    val gestureModifier = padGestures(
        enabled,
        { position, size -> onMove(position.y, position.x, size.height.toFloat(), size.width.toFloat()) },
        onRelease,
    )
    PadFrame(
        blocked = blocked,
        draw = {
            drawPadSurface(live = enabled, blocked = blocked, crossLine = true)
            if (engaged || speed != 0 || steer != 0) {
                drawJoystickThumb(speed, steer, maxSpeed, live = enabled)
            }
        },
        modifier = modifier.testTag(JOYSTICK_TAG),
        inputModifier = gestureModifier,
    )
}

/** A round thumb at the current speed and steer, kept inside the pad. */
private fun DrawScope.drawJoystickThumb(speed: Int, steer: Int, maxSpeed: Int, live: Boolean) {
    val radius = JOYSTICK_THUMB.toPx() / 2f
    if (size.width <= 2 * radius || size.height <= 2 * radius || maxSpeed == 0) return
    val x = size.width / 2f + (steer.toFloat() / maxSpeed).coerceIn(-1f, 1f) * size.width / 2f
    val y = size.height / 2f - (speed.toFloat() / maxSpeed).coerceIn(-1f, 1f) * size.height / 2f
    drawCircle(
        color = if (live) primary else fgMuted,
        radius = radius,
        center = Offset(x.coerceIn(radius, size.width - radius), y.coerceIn(radius, size.height - radius)),
    )
}

/** Diameter of the joystick's thumb. */
private val JOYSTICK_THUMB = 40.dp

/** Test tag for [JoystickPad]. */
const val JOYSTICK_TAG = "joystick_pad"
