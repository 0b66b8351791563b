/*
 * Supplies the retry and set button labels as composable lambdas created once in this object; each
 * resolves its string resource while composing, so the text follows locale changes.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

internal object SetupFieldRowLabels {
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_retry))
    }

    internal val setButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_set))
    }
}
