package com.dalvaro.remote.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Glyph size used when the text style's font size is not given in sp. */
private val DEFAULT_GLYPH = 14.dp

/** Gap from the glyph's trailing edge to its text. */
private val GLYPH_GAP = 6.dp

/**
 * Bar + dot geometry shared by both glyphs, as fractions of the glyph height:
 * the bar starts [BAR_TOP] above the centre and runs [BAR_LENGTH] down, the
 * square dot starts [DOT_TOP] below the centre; both are [BAR_WIDTH] wide and
 * horizontally centred.
 */
private const val BAR_WIDTH = 0.10f
/**
 * At h = 14 the bar is 1.4 wide and runs from 1.68 above centre to 3.36 below it. The dot spans
 * 4.2 to 5.6 below centre, inside the base at 7.
 */
private const val BAR_TOP = 0.12f
private const val BAR_LENGTH = 0.36f
private const val DOT_TOP = 0.30f

/** CAUTION's outline stroke, as a fraction of the glyph height. */
private const val OUTLINE_WIDTH = 0.12f

/** The triangle's half-base as a fraction of its height. */
private const val TRIANGLE_HALF_BASE = 0.58f

/** CAUTION's size relative to WARNING's. */
private const val CAUTION_SCALE = 0.9f

/**
 * The apex sits h/2 above the centre and the base h/2 below, so the triangle is exactly h tall.
 */
private fun triangle(centre: Offset, h: Float): Path = Path().apply {
    val half = h / 2f
    moveTo(centre.x, centre.y - half)
    // The base is 1.16h wide, wider than the triangle is tall. At h = 14 it is 16.24.
    lineTo(centre.x + h * TRIANGLE_HALF_BASE, centre.y + half)
    lineTo(centre.x - h * TRIANGLE_HALF_BASE, centre.y + half)
    close()
}

/** Bar + dot, in one colour. WARNING cuts the mark out of the filled triangle
 *  with Clear; CAUTION paints it over the outlined triangle. The dot is drawn
 *  as a square. */
private fun DrawScope.barAndDot(color: Color, centre: Offset, h: Float, blendMode: BlendMode) {
    val w = BAR_WIDTH * h
    drawRect(
        color,
        Offset(centre.x - w / 2f, centre.y - BAR_TOP * h),
        Size(w, BAR_LENGTH * h),
        blendMode = blendMode,
    )
    drawRect(
        color,
        Offset(centre.x - w / 2f, centre.y + DOT_TOP * h),
        Size(w, w),
        blendMode = blendMode,
    )
}

private fun DrawScope.drawWarningGlyph(color: Color, centre: Offset, h: Float) {
    drawPath(triangle(centre, h), color)
    // Drawn after the fill so Clear has triangle pixels to remove. Drawing it first would clear
    // nothing and then be covered by the fill.
    barAndDot(Color.Black, centre, h, BlendMode.Clear)
}

private fun DrawScope.drawCautionGlyph(color: Color, centre: Offset, h: Float) {
    drawPath(triangle(centre, h), color, style = Stroke(width = h * OUTLINE_WIDTH))
    barAndDot(color, centre, h, BlendMode.SrcOver)
}

/**
 * An outlined triangle with a bar and dot inside, drawn in a [size] square.
 *
 * @param size  glyph size.
 * @param color outline, bar and dot colour.
 */
@Composable
fun CautionGlyph(size: Dp, modifier: Modifier = Modifier, color: Color = caution) =
    Canvas(modifier.size(size)) {
        // The triangle is 0.9 of the canvas height. At 20 dp that is 18, so it spans 1 to 19
        // vertically with a 2.16 stroke centred on the path.
        drawCautionGlyph(
            color,
            Offset(this.size.width / 2f, this.size.height / 2f),
            this.size.height * CAUTION_SCALE,
        )
    }

/** A filled triangle in [color] with the bar and dot cut out. Offscreen
 *  compositing keeps the cut-out from clearing what lies behind the glyph. */
@Composable
fun WarningGlyph(size: Dp, modifier: Modifier = Modifier, color: Color = warning) =
    Canvas(modifier.size(size).graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        // The full canvas height is used here. Clear zeroes every pixel under the bar and dot, so
        // the Color.Black passed in is never seen. The offscreen layer confines those cleared
        // pixels to this glyph's own buffer, leaving a hole in the triangle that shows whatever
        // lies behind.
        drawWarningGlyph(
            color,
            Offset(this.size.width / 2f, this.size.height / 2f),
            this.size.height,
        )
    }

/**
 * A CAUTION line: the glyph leads the text. [style] sets the text size, and the
 * glyph tracks it.
 */
@Composable
fun CautionText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
) = AlertLine(text, caution, style, maxLines, modifier, glyph = { CautionGlyph(it) })

/**
 * The WARNING line, glyph tracking [style] as on [CautionText].
 */
@Composable
fun WarningText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
) = AlertLine(text, warning, style, maxLines, modifier, glyph = { WarningGlyph(it) })

/**
 * A tone-matched text line: the glyph lines for CAUTION and WARNING, plain text
 * in [primary] for PRIMARY and in [fgMuted] for MUTED.
 */
@Composable
internal fun ToneText(
    text: String,
    tone: Tone,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
) {
    when (tone) {
        Tone.CAUTION -> CautionText(text, modifier, style, maxLines)
        Tone.WARNING -> WarningText(text, modifier, style, maxLines)
        // These tones have no glyph and no gap.
        Tone.MUTED, Tone.PRIMARY -> Text(
            text,
            modifier,
            color = if (tone == Tone.PRIMARY) primary else fgMuted,
            style = style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Glyph then text; the glyph is sized to the font size and centred in a box
 *  one line high, so it sits on the first line of the text. */
@Composable
private fun AlertLine(
    text: String,
    color: Color,
    style: TextStyle,
    maxLines: Int,
    modifier: Modifier = Modifier,
    glyph: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current
    val fontDp = with(density) {
        // Em-based or unspecified sizes are not sp, so they fall back to DEFAULT_GLYPH.
        if (style.fontSize.isSp) style.fontSize.toDp() else DEFAULT_GLYPH
    }
    // Without an sp line height, the box is only as tall as the glyph.
    val lineDp = with(density) { if (style.lineHeight.isSp) style.lineHeight.toDp() else fontDp }
    Row(modifier, verticalAlignment = Alignment.Top) {
        // The glyph follows the font size, and the box follows the line height. Top alignment
        // keeps it on the first line when text wraps.
        Box(Modifier.height(lineDp), contentAlignment = Alignment.Center) { glyph(fontDp) }
        Spacer(Modifier.width(GLYPH_GAP))
        Text(
            text,
            color = color,
            style = style, maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
