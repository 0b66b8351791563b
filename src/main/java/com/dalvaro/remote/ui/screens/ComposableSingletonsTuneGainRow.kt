package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Literal symbols, not string resources, so these labels stay the same in every locale.
 */
internal object `ComposableSingletons$TuneGainRowKt` {
    internal val `lambda$1580571964`: @Composable RowScope.() -> Unit = {
        Text(text = "-")
    }

    internal val `lambda$-481232653`: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }
}
