/*
 * Drives the Ride screen of the full app against the StandInBus motor boards: arming, throttle,
 * joystick, horn, fault lamps and the missing-setting prompt. Tests seed the boards' stores before
 * connecting, act through touch input on tagged controls, and poll both the model's uiState and
 * the boards' own fields, such as armed, demand and horn, with waitFor.
 */
package com.dalvaro.remote.ride

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.R
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.SlotSide
import com.dalvaro.remote.model.angleText
import com.dalvaro.remote.standin.StandInBus
import com.dalvaro.remote.ui.components.ARM_TAG
import com.dalvaro.remote.ui.components.HORN_TAG
import com.dalvaro.remote.ui.components.JOYSTICK_TAG
import com.dalvaro.remote.ui.components.THROTTLE_TAG
import com.dalvaro.remote.ui.screens.LAMP_SHEET_TAG
import com.dalvaro.remote.ui.screens.RIDE_PACK_TAG
import com.dalvaro.remote.ui.screens.RIDE_SPEED_TAG
import com.dalvaro.remote.ui.screens.RIDE_TRIP_TAG
import com.dalvaro.remote.ui.screens.RIDE_TURN_TAG
import com.dalvaro.remote.ui.screens.lampTag
import com.dalvaro.remote.ui.screens.ridePhaseTag
import com.dalvaro.remote.ui.screens.setupRowTag
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Ride screen's jobs, run on the stand-in from the app's own screens. */
@RunWith(AndroidJUnit4::class)
class RideJobsTest {
    @get:Rule
    val app = AppHarness()

    private val activity get() = app.compose.activity
    private val model get() = app.model
    private val ui get() = model.uiState.value
    private val bus get() = app.board.bus

    /** Gives both motor boards a wheel size, a pack, an IMU and a current scale, so every instrument has a figure. */
    private fun fitOut() = listOf(bus.motorA, bus.motorB).forEach {
        it.store[Fields.MOTOR_POLE_PAIRS.key()] = Value.U8(15)
        it.store[Fields.WHEEL_DIAMETER_MM.key()] = Value.U16(165)
        it.store[Fields.BOARD_BATTERY_CELLS.key()] = Value.U8(10)
        it.store[Fields.IMU_MODEL.key()] = Value.U8(1)
        it.store[Fields.MOTOR_CURRENT_CAL.key()] = Value.U16(500)
    }

    /**
     * Searches the unmerged tree so the tagged node's own Text is found, and joins its parts into
     * one string.
     */
    private fun text(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true)
        .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * Waits for canArm first, then for the model and both boards to report armed.
     */
    private fun arm() {
        app.waitFor("armable") { ui.canArm }
        app.compose.onNodeWithTag(ARM_TAG).performClick()
        app.waitFor("the boards armed") { ui.armed && bus.motorA.armed && bus.motorB.armed }
    }

    @Test
    fun armDriveReleaseHornAndDisarmWithTheInstrumentsLive() {
        fitOut()
        app.connect()
        arm()

        // Presses at 20% of the throttle's height from its top and holds, since no up follows yet.
        app.compose.onNodeWithTag(THROTTLE_TAG).performTouchInput { down(Offset(centerX, height * 0.2f)) }
        app.waitFor("the wheels turn") { bus.motorA.edgesPerS > 0 && bus.motorB.edgesPerS > 0 }
        app.waitFor("the speed shows") { text(RIDE_SPEED_TAG) != activity.getString(R.string.ride_figure_none) }
        assertNotEquals(activity.getString(R.string.ride_no_pack_voltage), text(RIDE_PACK_TAG))
        // Every slot side must show a phase current.
        app.waitFor("the currents show") { SlotSide.entries.none { text(ridePhaseTag(it)) == activity.getString(R.string.ride_phase_none) } }
        // Two nodes show the pitch built from StandInBus.LEAN_PITCH.
        app.compose.onAllNodesWithText(activity.getString(R.string.ride_pitch, angleText(StandInBus.LEAN_PITCH))).assertCountEquals(2)
        app.waitFor("the trip shows") { text(RIDE_TRIP_TAG).isNotEmpty() }

        app.compose.onNodeWithTag(THROTTLE_TAG).performTouchInput { up() }
        // Lifting the finger brings the throttle and motor A's demand back to zero.
        app.waitFor("released") { ui.throttleSpeed == 0 && bus.motorA.demand == 0 }

        app.compose.onNodeWithTag(HORN_TAG).performTouchInput { down(center) }
        app.waitFor("the horn sounds") { bus.motorA.horn }
        app.compose.onNodeWithTag(HORN_TAG).performTouchInput { up() }
        app.waitFor("the horn stops") { !bus.motorA.horn }

        // A second tap on the arm control disarms.
        app.compose.onNodeWithTag(ARM_TAG).performClick()
        app.waitFor("disarmed") { !ui.armed && !bus.motorA.armed }
    }

    @Test
    fun theTurnAxisSwitchesToAJoystickThatSteers() {
        // This CONTROL_SIDE value on motor B makes the turn axis apply.
        bus.motorB.store[Fields.CONTROL_SIDE.key()] = Value.U8(1)
        app.connect()
        app.waitFor("turn chip") { ui.turnAxisApplies }
        app.compose.onNodeWithTag(THROTTLE_TAG).assertExists()
        // Tapping the turn control swaps the throttle for the joystick.
        app.compose.onNodeWithTag(RIDE_TURN_TAG).performClick()
        app.waitFor("the joystick") { ui.turnAxis }
        app.compose.onNodeWithTag(JOYSTICK_TAG).assertExists()
        arm()

        // Forward and to the right: the left wheel (A) runs faster than the right (B).
        app.compose.onNodeWithTag(JOYSTICK_TAG).performTouchInput { down(Offset(width * 0.9f, height * 0.2f)) }
        // motorB.demand > 0 rules out turning on the spot: both wheels still go forward.
        app.waitFor("the machine turns right") { bus.motorA.demand > bus.motorB.demand && bus.motorB.demand > 0 }
        app.compose.onNodeWithTag(JOYSTICK_TAG).performTouchInput { up() }
    }

    @Test
    fun aBlockingFaultDisarmsLightsItsLampAndOpensTheSheet() {
        app.connect()
        arm()
        // Setting the TILT bit as motor A's fault makes the model disarm and record that lamp.
        bus.motorA.fault = FaultLamp.TILT.bit
        app.waitFor("fault disarm") { !ui.armed && ui.faultDisarm?.lamp == FaultLamp.TILT }

        app.compose.onNodeWithTag(lampTag(FaultLamp.TILT)).performClick()
        app.compose.onNodeWithTag(LAMP_SHEET_TAG).assertExists()
        app.compose.onNodeWithText(activity.getString(R.string.lamp_close)).performClick()
        // onAllNodesWithTag lets the wait see zero nodes without failing.
        app.waitFor("sheet closed") { app.compose.onAllNodesWithTag(LAMP_SHEET_TAG).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aMissingSettingStatementOpensSetupAtItsRow() {
        // With the wheel size set, the pack's cell count is the first setting missing.
        listOf(bus.motorA, bus.motorB).forEach {
            it.store[Fields.MOTOR_POLE_PAIRS.key()] = Value.U8(15)
            it.store[Fields.WHEEL_DIAMETER_MM.key()] = Value.U16(165)
        }
        app.connect()
        // Waits for a missing cells entry tied to a board.
        app.waitFor("cells missing") { ui.missing.any { it.board != null && it.setting.row == SetupFields.PACK_CELLS } }
        app.compose.onNodeWithText(activity.getString(R.string.ride_need_cells)).performClick()
        // Setup opens on the first board of the ring.
        app.waitFor("setup opened") { model.setupModel.state.value.board == ui.ring.first }
        app.waitFor("scrolled to the row") {
            // runCatching turns the display assertion into a poll until the scroll brings the row
            // into view.
            runCatching { app.compose.onNodeWithTag(setupRowTag(SetupFields.PACK_CELLS.key)).assertIsDisplayed() }.isSuccess
        }
        assertEquals(ui.ring.first, model.setupModel.state.value.board)
    }
}
