/*
 * Single set-button label drawing the same setup_set resource as
 * SetupFieldRowLabels.setButtonLabel, but held as a separate lambda instance in this object.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

internal object TuneReferenceSectionLabels {
    internal val setButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.setup_set))
    }
}
