package com.dalvaro.remote.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// Composable lambdas drawing the caution and warning glyphs at the given size.
internal val cautionGlyphLambda: @Composable (Dp) -> Unit = { sizeDp -> CautionGlyph(sizeDp) }
/**
 * Top-level vals, so every caller shares one lambda instance.
 */
internal val warningGlyphLambda: @Composable (Dp) -> Unit = { sizeDp -> WarningGlyph(sizeDp) }
