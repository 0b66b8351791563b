/*
 * Holds the layout screen's button labels as reassignable composable lambdas, each rendering one
 * string resource as Text inside a RowScope.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

@JvmField
internal var retryButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_retry)) }

@JvmField
internal var dismissButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_dismiss)) }

@JvmField
internal var refreshButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_refresh)) }

@JvmField
internal var revertButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_revert)) }

@JvmField
internal var applyButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_apply)) }

/**
 * Uses a separate resource from the single revert label above.
 */
@JvmField
internal var revertAllButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_revert_all)) }
