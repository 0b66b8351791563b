package com.dalvaro.remote.ble

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.R
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.ui.screens.RIDE_PACK_TAG
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.Identified
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app against the stand-in board, through its own screens and transport. */
@RunWith(AndroidJUnit4::class)
class ConnectJobTest {
    @get:Rule
    val app = AppHarness()

    /**
     * A request that waits its turn while the app's own requests hold the slot. Between tries the
     * main looper runs, so those requests, whose answers resume on the main thread, can finish.
     */
    private fun <T> inTurn(call: suspend () -> T): T {
        var r: Any? = Busy
        app.waitFor("the request slot") { r = runBlocking { call() }; r != Busy }
        @Suppress("UNCHECKED_CAST")
        return r as T
    }

    @Test
    fun connectsFindsTheBoardsReadsAndWritesAndShowsTelemetry() {
        app.connect()
        val t = app.transport
        assertEquals(0x01, t.attachedBoard.value)
        val classes = t.nodes.value.associateWith { (inTurn { t.identify(it) } as Identified).identity.nodeClass }
        assertEquals(mapOf(0x01 to Walk.CLASS_BRIDGE, 0x02 to Walk.CLASS_MOTOR, 0x03 to Walk.CLASS_MOTOR), classes)

        val wheel = Fields.WHEEL_DIAMETER_MM.key(0)
        assertEquals(ReadValue(Value.U16(0), isDefault = true), inTurn { t.readConfig(wheel, 0x02) })
        assertEquals(WriteVerified(Value.U16(165)), inTurn { t.writeConfig(wheel, Value.U16(165), 0x02) })
        assertEquals(ReadValue(Value.U16(165)), inTurn { t.readConfig(wheel, 0x02) })

        app.waitFor("both motor controllers reporting") { t.telemetry.value.keys == setOf(0x02, 0x03) }
        // Ten cells of the stand-in's default pack at 3.80 V each.
        app.waitFor("the pack voltage shown") {
            runCatching { app.compose.onNodeWithTag(RIDE_PACK_TAG).assertTextContains("38.0 V", substring = true) }.isSuccess
        }
        assertTrue(t.frameStats.value.getValue(0x02).frames > 0)
        // A board that falls silent drops out of the telemetry.
        app.board.bus.motorB.addr = null
        app.waitFor("the silent board gone") { 0x03 !in t.telemetry.value }
    }

    @Test
    fun aDroppedLinkGoesBackToTheConnectScreen() {
        app.connect()
        app.waitFor("telemetry") { app.transport.telemetry.value.isNotEmpty() }
        app.board.drop()
        app.waitFor("disconnected") { app.transport.connectionState.value == ConnectionState.DISCONNECTED }
        assertNull(app.transport.attachedBoard.value)
        assertEquals(emptyList<Int>(), app.transport.nodes.value)
        assertEquals(emptyMap<Int, Any>(), app.transport.telemetry.value)
        app.compose.onNodeWithText(app.compose.activity.getString(R.string.connect_scan, LinkConfig.DEFAULT_DEVICE_NAME))
            .assertExists()
    }
}
