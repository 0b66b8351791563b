/*
 * Picks one of three screens and hands each the shared view model's state and callbacks. The
 * permission screen shows until the rider is done with it. After that, the Connect screen shows
 * while the link is not up, and the connected shell shows once it is.
 */
package com.dalvaro.remote

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalvaro.remote.ui.screens.ConnectScreen
import com.dalvaro.remote.ui.screens.ConnectedScreen
import com.dalvaro.remote.ui.screens.PermissionScreen
import com.dalvaro.remote.ui.screens.bluetoothGranted
import com.dalvaro.remote.ui.theme.IxlalinRemoteTheme
import com.dalvaro.remote.ui.theme.bg
import org.koin.core.context.GlobalContext

/**
 * The root of the Compose tree: the permission screen until the rider grants or skips, then the
 * Connect screen until the link is up, then the connected shell.
 */
@Composable
fun App() {
    val activity = LocalContext.current as ComponentActivity
    // Kept in the activity's view-model store, so it outlives recomposition and rotation.
    val model = remember(activity) {
        // The initializer asks Koin's global container for the model, so Koin must be started
        // before the first composition; the provider runs it only when the store holds no instance
        // yet.
        ViewModelProvider(activity, viewModelFactory { initializer { GlobalContext.get().get<MainViewModel>() } })[
            MainViewModel::class.java,
        ]
    }
    // Starts true when Bluetooth is already granted, so the permission screen is skipped; being
    // saveable, the flag survives rotation.
    var asked by rememberSaveable { mutableStateOf(bluetoothGranted(activity)) }
    IxlalinRemoteTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = bg) {
            // Each emission of uiState recomposes the branch below, so a dropped link sends the
            // rider back to the Connect screen.
            val state by model.uiState.collectAsState()
            val inset = Modifier.safeDrawingPadding()
            // The branches are tried in order, so the permission screen wins even while a link is
            // up.
            when {
                !asked -> PermissionScreen(onDone = { asked = true }, modifier = inset)
                !state.isConnected -> ConnectScreen(
                    connectionState = state.connectionState,
                    deviceName = state.deviceName,
                    selectedBoard = state.selectedBoard,
                    findingBoards = state.findingBoards,
                    boardsSeen = state.boardsSeen,
                    onFindBoards = model::findBoards,
                    onStopFindingBoards = model::stopFindingBoards,
                    onSelectBoard = model::selectBoard,
                    onDeviceNameChange = model::setDeviceName,
                    onConnect = model::connect,
                    onDisconnect = model::disconnect,
                    modifier = inset,
                )
                else -> ConnectedScreen(model, state)
            }
        }
    }
}
