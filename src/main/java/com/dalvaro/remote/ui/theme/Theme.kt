/*
 * Builds one dark Material 3 color scheme from the palette and wraps content in a MaterialTheme
 * that uses it with appTypography. The primary, secondary and tertiary roles, with their
 * containers, all take the primary accent with onPrimary content. Error roles take warning.
 * Surface levels step through bg, bgElevated and bgCode. surfaceTint is transparent, so elevated
 * surfaces keep their exact palette color instead of being tinted toward primary.
 */
package com.dalvaro.remote.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Maps the palette onto the M3 slots. There is one color scheme for the app. */
private val colorScheme: ColorScheme = darkColorScheme(
  primary = primary,
  onPrimary = onPrimary,
  primaryContainer = primary,
  onPrimaryContainer = onPrimary,

  secondary = primary,
  onSecondary = onPrimary,
  secondaryContainer = primary,
  onSecondaryContainer = onPrimary,

  tertiary = primary,
  onTertiary = onPrimary,
  tertiaryContainer = primary,
  onTertiaryContainer = onPrimary,

  background = bg,
  onBackground = fg,

  surface = bg,
  onSurface = fg,
  surfaceVariant = bgElevated,
  onSurfaceVariant = fgMuted,
  surfaceTint = Color.Transparent,
  surfaceDim = bg,
  surfaceBright = bgCode,
  surfaceContainerLowest = bg,
  surfaceContainerLow = bgElevated,
  surfaceContainer = bgElevated,
  surfaceContainerHigh = bgCode,
  surfaceContainerHighest = bgCode,

  error = warning,
  onError = onWarning,
  errorContainer = warning,
  onErrorContainer = onWarning,

  inverseSurface = fg,
  inverseOnSurface = bg,
  inversePrimary = primary,
  outline = fgFaint,
  outlineVariant = border,
  scrim = bg,
)

/** The app theme: the dark color scheme with the app typography. */
@Composable
fun IxlalinRemoteTheme(content: @Composable () -> Unit) {
  // Composables inside content read their colors and text styles from this MaterialTheme, so a
  // change to colorScheme above reaches every screen.
  MaterialTheme(
    colorScheme = colorScheme,
    typography = appTypography,
    content = content,
  )
}
