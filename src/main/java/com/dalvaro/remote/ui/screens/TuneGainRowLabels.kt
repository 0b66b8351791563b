/*
 * Fixed minus and plus labels for step buttons; the text is literal rather than a string resource,
 * so it stays the same under every locale.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TuneGainRowLabels {
    internal val stepDownLabel: @Composable RowScope.() -> Unit = {
        Text(text = "-")
    }

    internal val stepUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }
}
