package com.dalvaro.remote.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Maps the palette onto the M3 slots. There is one color scheme for the app. */
private val colorScheme: ColorScheme = darkColorScheme(
  primary = Primary,
  onPrimary = OnPrimary,
  primaryContainer = Primary,
  onPrimaryContainer = OnPrimary,

  secondary = Primary,
  onSecondary = OnPrimary,
  secondaryContainer = Primary,
  onSecondaryContainer = OnPrimary,

  tertiary = Primary,
  onTertiary = OnPrimary,
  tertiaryContainer = Primary,
  onTertiaryContainer = OnPrimary,

  background = Bg,
  onBackground = Fg,

  surface = Bg,
  onSurface = Fg,
  surfaceVariant = BgElevated,
  onSurfaceVariant = FgMuted,
  surfaceTint = Color.Transparent,
  surfaceDim = Bg,
  surfaceBright = BgCode,
  surfaceContainerLowest = Bg,
  surfaceContainerLow = BgElevated,
  surfaceContainer = BgElevated,
  surfaceContainerHigh = BgCode,
  surfaceContainerHighest = BgCode,

  error = Warning,
  onError = OnWarning,
  errorContainer = Warning,
  onErrorContainer = OnWarning,

  inverseSurface = Fg,
  inverseOnSurface = Bg,
  inversePrimary = Primary,
  outline = FgFaint,
  outlineVariant = Border,
  scrim = Bg,
)

/** The app theme: the dark color scheme with the app typography. */
@Composable
fun IxlalinRemoteTheme(content: @Composable () -> Unit) {
  // Only this dark scheme is passed, so the system light or dark setting never changes the colors.
  // Every accent and container role resolves to Primary.
  MaterialTheme(
    colorScheme = colorScheme,
    typography = appTypography,
    content = content,
  )
}
