/*
 * Exercises the Connect screen of the full app: finding boards through the BLE MockEngine, saving
 * the device name, and connecting and disconnecting. Persisted settings are checked through a
 * fresh LinkSettings, and the model's uiState and the transport's connection state are polled with
 * waitFor before the screen is asserted.
 */
package com.dalvaro.remote.ride

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.R
import com.dalvaro.remote.ble.LinkConfig
import com.dalvaro.remote.ble.LinkSettings
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.standin.StandInBoard
import com.dalvaro.remote.ui.screens.NAV_MENU_TAG
import com.dalvaro.remote.ui.screens.navItemTag
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingConfig
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingSettings
import no.nordicsemi.android.kotlin.ble.mock.MockEngine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Connect screen's jobs, run on the stand-in from the app's own screens. */
@RunWith(AndroidJUnit4::class)
class ConnectJobsTest {
    @get:Rule
    val app = AppHarness()

    private val activity get() = app.compose.activity
    private val model get() = app.model

    /** What the settings hold in storage, read as a fresh start would. */
    private fun stored() = LinkSettings(activity)

    @Test
    fun findBoardsFillsTheListMergesResightingsAndPicksOne() {
        app.compose.onNodeWithText(activity.getString(R.string.connect_find_boards)).performClick()
        app.waitFor("the stand-in listed") { model.uiState.value.boardsSeen.isNotEmpty() }
        // The board advertises anew (other settings, so the scan hears it again): still one row.
        MockEngine.advertiseServer(app.board.device, BleAdvertisingConfig(settings = BleAdvertisingSettings(deviceName = "Deck 2")))
        // Gives the new advertisement time to arrive before the list is checked.
        Thread.sleep(300)
        app.waitFor("still finding") { model.uiState.value.findingBoards }
        assertEquals(listOf(StandInBoard.ADDRESS), model.uiState.value.boardsSeen.map { it.address })

        app.compose.onNodeWithText(StandInBoard.ADDRESS).performClick()
        app.compose.onNodeWithText(activity.getString(R.string.connect_board_picked)).assertExists()
        // Picking a row persists the board's address.
        assertEquals(StandInBoard.ADDRESS, stored().selectedBoard.value?.address)

        app.compose.onNodeWithText(activity.getString(R.string.connect_stop_find)).performClick()
        app.waitFor("finding stopped") { !model.uiState.value.findingBoards }
    }

    @Test
    fun aBlankDeviceNameIsRefusedAndNeverStored() {
        // onNode needs exactly one text field on screen, the device name field.
        val field = app.compose.onNode(hasSetTextAction())
        field.performTextClearance()
        app.compose.waitForIdle()
        // Clearing the field to blank leaves the stored name at the default.
        assertEquals(LinkConfig.DEFAULT_DEVICE_NAME, stored().deviceName.value)

        field.performTextInput("Deck 2")
        app.compose.waitForIdle()
        // Typed after the clear, the field holds exactly Deck 2, which is stored and used in the
        // scan button's label.
        assertEquals("Deck 2", stored().deviceName.value)
        app.compose.onNodeWithText(activity.getString(R.string.connect_scan, "Deck 2")).assertExists()
    }

    @Test
    fun connectAndDisconnectWithTheStatusFollowing() {
        app.connect()
        // The navigation menu is present once connected.
        app.compose.onNodeWithTag(NAV_MENU_TAG).assertExists()

        app.compose.onNodeWithTag(NAV_MENU_TAG).performClick()
        app.compose.onNodeWithTag(navItemTag("disconnect")).performClick()
        app.waitFor("disconnected") { app.transport.connectionState.value == ConnectionState.DISCONNECTED }
        // After disconnecting, the screen shows the idle status and the default name in the scan
        // label.
        app.compose.onNodeWithText(activity.getString(R.string.connect_status_idle)).assertExists()
        app.compose.onNodeWithText(activity.getString(R.string.connect_scan, LinkConfig.DEFAULT_DEVICE_NAME)).assertExists()
    }
}
