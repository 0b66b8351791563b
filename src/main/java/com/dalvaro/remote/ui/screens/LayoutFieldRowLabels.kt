/*
 * Holds two button labels as reassignable composable lambdas with a RowScope receiver, which fits
 * a Material 3 button's content slot, and each shows one resource string.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R

@JvmField
internal var addMotorButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_add_motor)) }

@JvmField
internal var changeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.layout_change)) }
