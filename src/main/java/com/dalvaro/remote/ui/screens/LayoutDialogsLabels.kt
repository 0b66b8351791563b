/*
 * Keeps the dialog button labels as swappable composable lambdas, each drawing one Text whose
 * string resource is looked up during composition.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

@JvmField
internal var dialogSetButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_set)) }

@JvmField
internal var dialogCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_cancel)) }

/**
 * Shows the same text as the cancel label above, but reassigning either field leaves the other
 * unchanged.
 */
@JvmField
internal var dialogSecondCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_cancel)) }
