package com.dalvaro.remote.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.dalvaro.remote.R
import com.dalvaro.remote.model.RideSlot
import com.dalvaro.remote.model.SlotSide
import com.dalvaro.remote.ui.theme.TABULAR_FIGURES
import com.dalvaro.remote.ui.theme.atkinson

/** The ride surface's text: [atkinson] at [fontSize] and [weight], with tabular figures. */
fun ride(
    fontSize: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(
    fontFamily = atkinson,
    fontWeight = weight,
    fontSize = fontSize,
    letterSpacing = letterSpacing,
    fontFeatureSettings = TABULAR_FIGURES,
)

/** A slot's short label: its side. */
@Composable
fun slotLabel(slot: RideSlot): String =
    stringResource(if (slot.side == SlotSide.LEFT) R.string.ride_slot_left else R.string.ride_slot_right)
