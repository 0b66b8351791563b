/*
 * Draws a full-width arm/disarm button whose colors, outline and label depend on the armed and
 * enabled flags. ArmToggle gets an ArmLook from armLook and applies its fill, outline and label
 * color to a rounded Box. Taps only call onToggle, so the caller owns the armed state and must
 * flip it.
 */
package com.dalvaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.atkinson
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.onPrimary
import com.dalvaro.remote.ui.theme.TABULAR_FIGURES

/** Test tag of the arm toggle. */
const val ARM_TAG = "arm_toggle"

/** Fixed height for the full-width arm toggle. */
val ARM_HEIGHT = 52.dp

/**
 * The full-width arm toggle, driven by [armed]. Not clickable unless [enabled]
 * or [armed].
 */
@Composable
fun ArmToggle(
    armed: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape serves both clip and border so the fill, ripple and outline follow the same
    // rounded corners.
    val shape = RoundedCornerShape(16.dp)
    val look = armLook(armed = armed, enabled = enabled)

    // Clip comes before background and clickable so the fill and press ripple stay inside the
    // corners, and the test tag lets UI tests find the box.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ARM_HEIGHT)
            .clip(shape)
            .background(look.fill)
            .border(look.outlineWidth, look.outline, shape)
            // Clickable when enabled, or when armed so it can always be disarmed.
            .clickable(enabled = armed || enabled, onClick = { onToggle() })
            .testTag(ARM_TAG),
        contentAlignment = Alignment.Center,
    ) {
        // The label names the action a tap would take: the disarm text while armed, the arm text
        // otherwise.
        Text(
            text = stringResource(
                if (armed) R.string.arm_disarm_action else R.string.arm_action,
            ),
            color = look.label,
            style = ARM_LABEL,
        )
    }
}

private val ARM_LABEL =
    TextStyle(
        fontFamily = atkinson,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        fontFeatureSettings = TABULAR_FIGURES,
    )

/**
 * Armed is checked before enabled, so armed with enabled false still gets the solid look, matching
 * the box staying clickable then.
 */
internal fun armLook(armed: Boolean, enabled: Boolean): ArmLook =
    when {
        armed -> ArmLook(fill = primary, outline = primary, outlineWidth = 2.dp, label = onPrimary)
        // Enabled but unarmed draws as a transparent box with a 2dp primary outline; the else case
        // draws a 1dp border with a faint label.
        enabled -> ArmLook(
            fill = Color.Transparent,
            outline = primary,
            outlineWidth = 2.dp,
            label = primary,
        )
        else -> ArmLook(
            fill = Color.Transparent,
            outline = border,
            outlineWidth = 1.dp,
            label = fgFaint,
        )
    }
