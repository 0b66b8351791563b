/*
 * Keeps the skip and continue button labels as shared composable lambdas, each drawing one Text
 * read from string resources during composition.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

internal object PermissionScreenLabels {
    /**
     * The RowScope receiver matches the content slot of Material3 Button.
     */
    internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.permission_skip))
    }

    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.permission_continue))
    }
}
