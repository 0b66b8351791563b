package com.dalvaro.remote.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.onPrimary
import com.dalvaro.remote.ui.theme.primary

/**
 * A press-and-hold horn button with a horn + sound-wave icon, drawn via
 * Compose `Canvas`.
 *
 * The button is filled while held; the held state is set on press-down and
 * cleared on release or cancel.
 *
 * @param onHorn callback invoked with `true` on press-down and `false` on release/cancel.
 */
@Composable
fun HornButton(
    onHorn: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberUpdatedState lets the pointerInput(Unit) block, which never restarts, always call
    // the latest onHorn lambda.
    val currentOnHorn = rememberUpdatedState(onHorn)
    var pressed by remember { mutableStateOf(false) }
    val contentDesc = stringResource(R.string.horn_action)

    // 48dp touch target, 30dp visible circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .requiredSize(HORN_TOUCH)
            .semantics { contentDescription = contentDesc }
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        // onPress fires on finger-down; wait for release or
                        // cancellation, then report the horn as released.
                        pressed = true
                        currentOnHorn.value(true)
                        try {
                            // awaitRelease throws if the gesture is cancelled, so the finally
                            // block guarantees every true is followed by exactly one false.
                            awaitRelease()
                        } finally {
                            pressed = false
                            currentOnHorn.value(false)
                        }
                    },
                )
            }
            .testTag(HORN_TAG),
    ) {
        Canvas(modifier = Modifier.size(HORN_DIAMETER)) {
            val outlinePx = HORN_OUTLINE.toPx()
            val radius = size.minDimension / 2f

            // idle: no fill; pressed: primary fill
            if (pressed) drawCircle(primary, radius = radius)

            // A stroke is centred on its path, so insetting by half the width keeps the outline
            // inside the canvas. At 30dp with a 2dp outline, the path radius is 14dp and the ring
            // spans 13–15dp.
            drawCircle(
                color = primary,
                radius = radius - outlinePx / 2f,
                style = Stroke(width = outlinePx),
            )

            // horn + wave glyph
            val glyphColor = if (pressed) onPrimary else primary
            // The glyph is drawn after the fill so it stays visible, and onPrimary contrasts with
            // the filled circle.
            hornGlyph(glyphColor)
        }
    }
}

/** Test tag on the HornButton root box so unit tests can find it by tag. */
const val HORN_TAG = "horn_button"

// All points are expressed as (fraction-of-min-dimension, fraction-of-min-dimension)
// relative to top-left; multiply by `min` to get pixels.
private val HORN_DIAMETER = 30.dp   // 0.625 * 48dp
/**
 * requiredSize overrides parent constraints, so the touch target stays 48dp even in a tighter
 * slot.
 */
private val HORN_TOUCH = 48.dp      // >= 48dp touch target
private val HORN_OUTLINE = 2.dp     // outline stroke thickness
private val HORN_GLYPH_STROKE = 1.6.dp
private val HORN_AXIS_Y = 0.50f
private val HORN_BELL_X = 0.62f
private val WAVE_RADIUS = 0.14f    // waveRadius fraction
private val WAVE_HALF_SWEEP = 40f  // half sweep in degrees
private val HORN_OUTLINE_POINTS = listOf(
    0.24f to 0.44f,  // back-top
    0.36f to 0.44f,  // neck-top
    0.62f to 0.30f,  // horn-top
    0.62f to 0.70f,  // horn-bottom
    0.36f to 0.56f,  // neck-bottom
    0.24f to 0.56f,  // back-bottom
)

private fun DrawScope.hornGlyph(color: Color) {
    val min = size.minDimension
    val strokePx = HORN_GLYPH_STROKE.toPx()
    val strokeStyle = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Horn outline — closed polygon, stroked only (no fill)
    val conePath = Path()
    // Both coordinates scale by the smaller side, so the glyph keeps its proportions in a
    // non-square canvas.
    HORN_OUTLINE_POINTS.forEachIndexed { i, (fx, fy) ->
        val px = hornGlyphPoint(min, fx, fy)
        if (i == 0) conePath.moveTo(px.x, px.y) else conePath.lineTo(px.x, px.y)
    }
    conePath.close()
    drawPath(conePath, color, style = strokeStyle)

    // Sound wave — arc on a circle centered at the horn-mouth,
    // opening rightward from -HALF_SWEEP to +HALF_SWEEP.
    // Angle origin is at the right (3-o'clock) = 0°.
    val waveR = WAVE_RADIUS * min
    // The arc is centred at x = 0.62, the same x as the horn mouth, so the wave starts at the
    // mouth. At 30dp, waveR is 4.2dp, which reaches about 2.7dp above and below the axis, well
    // within the 6dp half-height of the mouth.
    val center = hornGlyphPoint(min, HORN_BELL_X, HORN_AXIS_Y)
    val arcRect = androidx.compose.ui.geometry.Rect(
        offset = Offset(center.x - waveR, center.y - waveR),
        size = Size(2 * waveR, 2 * waveR),
    )
    // Compose angles run clockwise with y pointing down, so -40° lies above the axis and the 80°
    // sweep is symmetric about it.
    drawArc(
        color = color,
        startAngle = -WAVE_HALF_SWEEP,         // start angle (degrees, 0 = right)
        sweepAngle = 2 * WAVE_HALF_SWEEP,       // sweep = 80°
        useCenter = false,
        topLeft = arcRect.topLeft,
        size = arcRect.size,
        style = strokeStyle,
    )
}

/** Map a fraction-of-min-dimension point into absolute pixel coordinates. */
private fun DrawScope.hornGlyphPoint(min: Float, fx: Float, fy: Float): Offset =
    Offset(fx * min, fy * min)
