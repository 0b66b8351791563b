/*
 * Holds two composable lambdas as top-level values, so each use shares one instance: a sheet drag
 * handle in fgMuted.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.fgMuted

/**
 * Default sheet drag handle, recolored with fgMuted instead of its built-in color.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val dragHandle: @Composable (() -> Unit) = {
    BottomSheetDefaults.DragHandle(color = fgMuted)
}

/**
 * The close label, typed as a RowScope lambda so it fits a button's content slot.
 */
internal val lampCloseText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.lamp_close))
}
