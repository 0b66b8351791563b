/*
 * Runs the connected shell's navigation from one saved screen value, which sets both the top bar's
 * title and back arrow and which screen the body shows. The overflow menu lists every Screen entry
 * and then Disconnect, and each item closes the menu before it acts. Ride reaches Setup through
 * onOpenSetup, which opens the board in the setup model and sets a row key for Setup to scroll to;
 * picking any screen from the menu clears that key. The Setup, Tune and Layout bodies each collect
 * their own sub-model's state and all take the armed flag from the same UiState.
 */
package com.dalvaro.remote.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.MainViewModel
import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.ui.theme.bg
import com.dalvaro.remote.ui.theme.fg

/** The connected shell's screens, each with its menu label. */
enum class Screen(@StringRes val label: Int) {
    /**
     * The overflow menu walks Screen.entries, so entry order here is menu order; RIDE is also the
     * screen the shell starts on.
     */
    RIDE(R.string.nav_ride),
    SETUP(R.string.nav_setup),
    TUNE(R.string.nav_tune),
    LAYOUT(R.string.nav_layout),
}

/** Test tag of the top bar's overflow button. */
const val NAV_MENU_TAG = "nav_menu"

/** Test tag of one overflow entry; Disconnect is `nav_item_disconnect`. */
fun navItemTag(name: String): String = "nav_item_${name.lowercase()}"

/**
 * The shell while connected: a top bar (the ride status on Ride, else the back arrow and the
 * screen's name) with the overflow menu, around the Ride, Setup, Tune or Layout screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedScreen(model: MainViewModel, state: UiState, modifier: Modifier = Modifier) {
    // rememberSaveable lets the chosen screen survive recreation, as an enum can be saved;
    // scrollTo and menu use plain remember and start over.
    var screen by rememberSaveable { mutableStateOf(Screen.RIDE) }
    // The row a set-it statement asks Setup to scroll to.
    var scrollTo by remember { mutableStateOf<Key?>(null) }
    // Whether the overflow menu is open; every menu item sets it back to false first.
    var menu by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = bg,
        topBar = {
            TopAppBar(
                title = {
                    when {
                        // On Ride the title slot holds the ride status with its turn-axis control;
                        // on any other screen an armed board replaces the screen name with the
                        // armed title.
                        screen == Screen.RIDE -> RideTopBarStatus(state, onTurnAxis = model::setTurnAxis)
                        state.armed -> Text(stringResource(R.string.nav_title_armed))
                        else -> Text(stringResource(screen.label))
                    }
                },
                navigationIcon = if (screen == Screen.RIDE) {
                    // Ride gets no back arrow; on every other screen the arrow goes straight to
                    // Ride, not to the screen shown before.
                    connectedScreenEmpty
                } else {
                    { IconButton(onClick = { screen = Screen.RIDE }, content = navUpIcon) }
                },
                actions = {
                    IconButton(onClick = { menu = true }, modifier = Modifier.testTag(NAV_MENU_TAG), content = moreVertIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // One item per Screen, the current one included; picking it still clears
                        // scrollTo, so a scroll target set from Ride never carries into a menu
                        // visit.
                        for (entry in Screen.entries) {
                            DropdownMenuItem(
                                text = { Text(stringResource(entry.label)) },
                                onClick = {
                                    menu = false
                                    scrollTo = null
                                    screen = entry
                                },
                                modifier = Modifier.testTag(navItemTag(entry.name)),
                            )
                        }
                        // Disconnect only closes the menu and calls the view model; the screen
                        // value is left as it is.
                        DropdownMenuItem(
                            text = disconnectText,
                            onClick = {
                                menu = false
                                model.disconnect()
                            },
                            modifier = Modifier.testTag(navItemTag("disconnect")),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg, titleContentColor = fg),
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // The body reads the same screen value as the top bar, so title and content change
            // together.
            when (screen) {
                // onOpenSetup opens the board in the setup model, then stores the row to scroll
                // to, then switches to Setup, the only path that sets scrollTo.
                Screen.RIDE -> ControlScreen(
                    state = state,
                    onArmToggle = model::toggleArm,
                    onThrottleMove = model::throttleMove,
                    onJoystickMove = model::joystickMove,
                    onThrottleRelease = model::throttleRelease,
                    onHorn = model::horn,
                    onOpenSetup = { address, key ->
                        model.openSetup(address)
                        scrollTo = key
                        screen = Screen.SETUP
                    },
                )
                Screen.SETUP -> {
                    // collectAsState collects only while this branch is composed; with no board
                    // chosen Setup gets an empty TelemetryUi instead of null.
                    val setup by model.setupModel.state.collectAsState()
                    SetupScreen(
                        state = setup,
                        armed = state.armed,
                        telemetry = setup.board?.let(state::telemetryOf) ?: TelemetryUi(),
                        odometers = state.motorControllers.map { nodeLabel(it) to state.odometerOf(it.address) },
                        actions = model.setupModel,
                        status = { MachineStatusSection(state, showSimulateRider = true, onSimulateRider = model::simulateRider) },
                        scrollTo = scrollTo,
                    )
                }
                // Tune and Layout follow the same pattern: collect the sub-model's state, pass the
                // model as actions and the shared armed flag.
                Screen.TUNE -> {
                    val tune by model.tuneModel.state.collectAsState()
                    TuneScreen(tune, model.tuneModel, state.armed)
                }
                Screen.LAYOUT -> {
                    val layout by model.layoutModel.state.collectAsState()
                    LayoutScreen(layout, model.layoutModel, state.armed)
                }
            }
        }
    }
}
