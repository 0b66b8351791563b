/*
 * Holds a single label lambda that draws the level action text from resources; its RowScope
 * receiver fits Row-scoped slots such as Material3 Button content.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

internal object SetupImuPanelsLabels {
    internal val levelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_level_action))
    }
}
