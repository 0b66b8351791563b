/*
 * Starts the app's Compose UI inside one activity, first making both system bars transparent so
 * the content draws behind them.
 */
package com.dalvaro.remote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * A single Activity that hosts the Compose tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dark style keeps the bar icons light whatever the system theme is; doing this before
        // setContent sets the window up before the first layout.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        setContent { App() }
    }
}
