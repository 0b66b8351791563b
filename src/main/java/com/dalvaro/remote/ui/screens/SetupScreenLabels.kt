/*
 * Groups one empty slot content and two button labels, each drawing one Text resolved from string
 * resources during composition.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

internal object SetupScreenLabels {
    // Empty content slot
    internal val noStatus: @Composable () -> Unit = {
    }

    internal val refreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_refresh))
    }

    internal val dismissButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_dismiss))
    }
}
