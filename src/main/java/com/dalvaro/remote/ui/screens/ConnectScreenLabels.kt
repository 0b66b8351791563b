/*
 * Holds the connect screen's text slots as composable lambdas. Each one draws a single localized
 * Text read from string resources, so it follows the device language. Because they are top-level
 * values, each lambda is created once and shared, not rebuilt on every recomposition.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

/**
 * The RowScope receiver lets this fill row-content slots, which expect that receiver type.
 */
internal val connectStopFind: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.connect_stop_find))
}

internal val connectFindBoards: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.connect_find_boards))
}

/**
 * This is a plain () -> Unit, unlike the RowScope labels here, so it fits slots with no row
 * receiver.
 */
internal val connectDeviceNameLabel: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.connect_device_name_label))
}

// Draws nothing; used where a slot must be filled but should stay empty.
internal val connectScreenEmpty: @Composable (() -> Unit) = {
}

internal val connectStopScan: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.connect_stop_scan))
}

/**
 * Shares its string with disconnectText, which has no RowScope receiver.
 */
internal val connectDisconnect: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.connect_disconnect))
}
