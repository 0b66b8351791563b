package com.dalvaro.remote.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette; the theme maps these onto the M3 slots.

// Surfaces.
val bg = Color(0xFF000000)
val bgElevated = Color(0xFF101012)
val bgCode = Color(0xFF141417)

// Frames.
val border = Color(0x1FFFFFFF)

// Typography inks.
val fg = Color(0xFFF5F5F5)
val fgMuted = Color(0xFFB2B2B8)
/**
 * Becomes the M3 outline color.
 */
val fgFaint = Color(0xFF5A5A62)

// Accents.
internal val primary = Color(0xFFFF5A00)
/**
 * Black ink keeps content readable on Primary fills.
 */
internal val onPrimary = Color(0xFF000000)

internal val neon: Color = Color(0xFF2FD3F0)

internal val caution: Color = Color(0xFFFFD23F)

/**
 * Warning also fills the M3 error and errorContainer slots.
 */
internal val warning: Color = Color(0xFFFF1F7A)

/** Content drawn ON [warning] fills. */
internal val onWarning = Color(0xFF000000)
