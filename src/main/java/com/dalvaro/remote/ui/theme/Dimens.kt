package com.dalvaro.remote.ui.theme

import androidx.compose.ui.unit.dp

/** Width of the armed outline. */
internal val ARMED_OUTLINE = 3.dp
