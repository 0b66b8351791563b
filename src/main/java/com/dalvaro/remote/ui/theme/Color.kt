package com.dalvaro.remote.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette; the theme maps these onto the M3 slots.

// Surfaces.
val Bg = Color(0xFF000000)
val BgElevated = Color(0xFF101012)
val BgCode = Color(0xFF141417)

// Frames.
val Border = Color(0x1FFFFFFF)

// Typography inks.
val Fg = Color(0xFFF5F5F5)
val FgMuted = Color(0xFFB2B2B8)
/**
 * Becomes the M3 outline color.
 */
val FgFaint = Color(0xFF5A5A62)

// Accents.
internal val Primary = Color(0xFFFF5A00)
/**
 * Black ink keeps content readable on Primary fills.
 */
internal val OnPrimary = Color(0xFF000000)

internal val Neon: Color = Color(0xFF2FD3F0)

internal val Caution: Color = Color(0xFFFFD23F)

/**
 * Warning also fills the M3 error and errorContainer slots.
 */
internal val Warning: Color = Color(0xFFFF1F7A)

/** Content drawn ON [Warning] fills. */
internal val OnWarning = Color(0xFF000000)
