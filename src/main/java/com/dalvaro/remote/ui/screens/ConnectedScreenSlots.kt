/*
 * Holds connected-screen slot content as shared composable lambdas: a back-arrow icon, a three-dot
 * menu icon, a disconnect label and an empty slot. Both icons use the theme's fg tint and a
 * localized content description, so they look alike and screen readers can announce them.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.fg

// Draws nothing; used where a slot must be filled but should stay empty.
internal val connectedScreenEmpty: @Composable (() -> Unit) = {
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so it always points toward "back".
 */
internal val navUpIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.nav_up),
        tint = fg,
    )
}

/**
 * The content description is what screen readers speak for this icon, which has no visible text.
 */
internal val moreVertIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = stringResource(R.string.nav_open),
        tint = fg,
    )
}

/**
 * This is a plain () -> Unit form of the connectDisconnect text, for slots that take no RowScope
 * receiver.
 */
internal val disconnectText: @Composable (() -> Unit) = {
    androidx.compose.material3.Text(text = stringResource(R.string.connect_disconnect))
}
