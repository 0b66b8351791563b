package com.dalvaro.remote.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** How an arm point is drawn: fill, outline colour and width, and label colour. */
internal data class ArmLook(
    val fill: Color,
    val outline: Color,
    val outlineWidth: Dp,
    val label: Color,
)
