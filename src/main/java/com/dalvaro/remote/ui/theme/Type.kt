package com.dalvaro.remote.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dalvaro.remote.R

/** Tabular (fixed-width) digit feature setting. */
const val TABULAR_FIGURES = "tnum"

/** Atkinson Hyperlegible — the whole app face. */
val atkinson: FontFamily = FontFamily(
    Font(R.font.atkinson_hyperlegible_regular, FontWeight.Normal),
    Font(R.font.atkinson_hyperlegible_bold, FontWeight.Bold),
)

/** Re-styles [this] in [atkinson] at the given weight, with tabular figures. */
private fun TextStyle.atkinson(weight: FontWeight): TextStyle = copy(
    fontWeight = weight,
    fontFamily = atkinson,
    fontFeatureSettings = TABULAR_FIGURES,
)

/**
 * The remote's type scale: every slot is [atkinson] with tabular figures; titles and labels
 * are bold, while display, headline and body styles stay regular.
 */
val appTypography: Typography = run {
    // The default Material 3 scale supplies each slot's size, line height and letter spacing; only
    // weight, family and font features are replaced, so sizes follow the stock scale.
    val defaults = Typography()

    // Every slot is listed because any one left out keeps the default face without tabular
    // figures. Only Normal and Bold are used, matching the two faces in Atkinson.
    Typography(
        displayLarge = defaults.displayLarge.atkinson(FontWeight.Normal),
        displayMedium = defaults.displayMedium.atkinson(FontWeight.Normal),
        displaySmall = defaults.displaySmall.atkinson(FontWeight.Normal),
        headlineLarge = defaults.headlineLarge.atkinson(FontWeight.Normal),
        headlineMedium = defaults.headlineMedium.atkinson(FontWeight.Normal),
        headlineSmall = defaults.headlineSmall.atkinson(FontWeight.Normal),
        titleLarge = defaults.titleLarge.atkinson(FontWeight.Bold),
        titleMedium = defaults.titleMedium.atkinson(FontWeight.Bold),
        titleSmall = defaults.titleSmall.atkinson(FontWeight.Bold),
        bodyLarge = defaults.bodyLarge.atkinson(FontWeight.Normal),
        bodyMedium = defaults.bodyMedium.atkinson(FontWeight.Normal),
        bodySmall = defaults.bodySmall.atkinson(FontWeight.Normal),
        labelLarge = defaults.labelLarge.atkinson(FontWeight.Bold),
        labelMedium = defaults.labelMedium.atkinson(FontWeight.Bold),
        labelSmall = defaults.labelSmall.atkinson(FontWeight.Bold),
    )
}
