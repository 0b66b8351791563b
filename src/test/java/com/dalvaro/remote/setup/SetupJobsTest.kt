package com.dalvaro.remote.setup

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.R
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.standin.StandInBus
import com.dalvaro.remote.ui.screens.MACHINE_FRAME_TAG
import com.dalvaro.remote.ui.screens.NAV_MENU_TAG
import com.dalvaro.remote.ui.screens.SETUP_CHECK_LEAN_TAG
import com.dalvaro.remote.ui.screens.SETUP_CHECK_LEVEL_TAG
import com.dalvaro.remote.ui.screens.SETUP_LEVEL_TAG
import com.dalvaro.remote.ui.screens.SETUP_NODE_TAG
import com.dalvaro.remote.ui.screens.SIM_RIDER_TAG
import com.dalvaro.remote.ui.screens.TRAVEL_SECTION_TAG
import com.dalvaro.remote.ui.screens.machineLeaderTag
import com.dalvaro.remote.ui.screens.machineSideTag
import com.dalvaro.remote.ui.screens.navItemTag
import com.dalvaro.remote.ui.screens.nodeChipTag
import com.dalvaro.remote.ui.screens.setupFaceTag
import com.dalvaro.remote.ui.screens.setupRetryTag
import com.dalvaro.remote.ui.screens.setupRowTag
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Setup jobs, on the stand-in board through the app's own Setup screen. */
@RunWith(AndroidJUnit4::class)
class SetupJobsTest {
    @get:Rule
    val app = AppHarness()
    private val compose get() = app.compose
    private val bus get() = app.board.bus
    private val pack = SetupFields.PACK_CELLS.key
    private val name = SetupFields.DEVICE_NAME.key

    /**
     * Formats a string resource through the activity, as the screen does.
     */
    private fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** Connects, opens Setup and waits until the board on screen (motor controller 0x02) is read. */
    private fun openSetup() {
        app.connect()
        compose.onNodeWithTag(NAV_MENU_TAG).performClick()
        compose.onNodeWithTag(navItemTag("SETUP")).performClick()
        // The pack row reading a stored 0 is the sign the first board has been read.
        shows(pack, text(R.string.setup_stored, "0"))
        settled()
    }

    /**
     * Searches the unmerged tree, so text inside a row's merged nodes still matches; true when at
     * least one node does.
     */
    private fun present(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Limits a matcher to nodes under the row tagged for key.
     */
    private fun inRow(key: Key, matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag(setupRowTag(key)))

    /** Waits until the row of [key] shows [what]. */
    private fun shows(key: Key, what: String) = app.waitFor("row $key shows $what") { present(inRow(key, hasText(what, substring = true))) }

    /** Waits until no read or write runs: only then does the screen offer Refresh. */
    private fun settled() = app.waitFor("reads and writes done") { present(hasText(text(R.string.setup_refresh))) }

    /**
     * Scrolls first, as the row may be off screen in the scrolling list.
     */
    private fun tap(matcher: SemanticsMatcher) = compose.onNode(matcher, useUnmergedTree = true).performScrollTo().performClick()

    /** Types [value] into the row's entry and presses Set. */
    private fun enter(key: Key, value: String) {
        // Replaces the entry's text rather than appending to it.
        compose.onNode(inRow(key, hasSetTextAction())).performScrollTo().performTextReplacement(value)
        tap(inRow(key, hasText(text(R.string.setup_set))))
    }

    private fun stored(board: StandInBus.Board, key: Key): Value? = board.store[key]

    @Test
    fun readsTheBoardOnScreenWhenItOpens() {
        openSetup()
        // The node chip for 0x02 starts selected, and the chip label joins the device name with
        // the address.
        compose.onNodeWithTag(nodeChipTag(SETUP_NODE_TAG, 0x02)).assertIsSelected()
        compose.onNodeWithText("Ixlalin 0x01").assertExists()
        shows(name, text(R.string.setup_stored, "Ixlalin"))
        shows(SetupFields.IMU_MODEL.key, text(R.string.setup_choice_imu_none))
    }

    @Test
    fun nodeChipsPickAnotherBoard() {
        openSetup()
        tap(hasTestTag(nodeChipTag(SETUP_NODE_TAG, 0x01)))
        // Waits for the pack row to go, since the bridge's screen has no such row.
        app.waitFor("the bridge's rows only") { !present(hasTestTag(setupRowTag(pack))) }
        compose.onNodeWithTag(nodeChipTag(SETUP_NODE_TAG, 0x01)).assertIsSelected()
        shows(SetupFields.NODE_ADDRESS.key, text(R.string.setup_stored, "0"))
    }

    @Test
    fun editsASettingThroughTheQueueAndRetriesARefusedWrite() {
        openSetup()
        // Control mode is a machine row, so one tap writes balance to both motor controllers.
        tap(inRow(SetupFields.CONTROL_MODE.key, hasText(text(R.string.setup_choice_balance))))
        app.waitFor("balance on both controllers") {
            listOf(bus.motorA, bus.motorB).all { stored(it, SetupFields.CONTROL_MODE.key) == Value.U8(1) }
        }
        settled()
        // 40 is expected to trip the range check before anything is sent.
        enter(pack, "40")
        app.waitFor("the out-of-range notice") { present(hasText(text(R.string.setup_notice_out_of_range))) }
        tap(hasText(text(R.string.setup_dismiss)))

        // A full store refuses the new key on 0x02; the write to 0x03 still goes out.
        bus.motorA.capacity = bus.motorA.store.size
        enter(pack, "12")
        shows(pack, text(R.string.setup_write_refused_no_space))
        // Waits for the queue to finish before the store gets room again, so the retry is the only
        // write left.
        settled()
        bus.motorA.capacity = 256
        // Retry resends the refused write, after which both boards hold 12.
        tap(hasTestTag(setupRetryTag(pack)))
        shows(pack, text(R.string.setup_write_written))
        assertEquals(listOf(Value.U8(12), Value.U8(12)), listOf(bus.motorA, bus.motorB).map { stored(it, pack) })
    }

    @Test
    fun renamesABoard() {
        openSetup()
        enter(name, "Left wheel")
        // The node chip is relabeled with the new name once the write lands.
        app.waitFor("the new name in the chip") { present(hasText("Left wheel 0x02")) }
        assertEquals(Value.Str("Left wheel"), stored(bus.motorA, name))
    }

    @Test
    fun refreshRereadsTheBoard() {
        openSetup()
        // Changed behind the screen's back, so only a reread can show 9.
        bus.motorA.store[pack] = Value.U8(9)
        tap(hasText(text(R.string.setup_refresh)))
        shows(pack, text(R.string.setup_stored, "9"))
    }

    @Test
    fun pairsTheMachineAcrossBothControllers() {
        openSetup()
        // Frame is a machine setting, so one choice is written to both controllers.
        tap(hasText(text(R.string.setup_choice_frame_rigid)) and hasAnyAncestor(hasTestTag(MACHINE_FRAME_TAG)))
        app.waitFor("a rigid frame on both") {
            listOf(bus.motorA, bus.motorB).all { stored(it, Fields.CONTROL_FRAME.key()) == Value.U8(1) }
        }
        // Each pairing step waits for settled before the next tap.
        settled()
        tap(hasTestTag(machineSideTag(0x03)))
        app.waitFor("0x03 the right wheel") { stored(bus.motorB, Fields.CONTROL_SIDE.key()) == Value.U8(1) }
        settled()
        tap(hasTestTag(machineLeaderTag(0x02)))
        app.waitFor("0x02 the leader") { stored(bus.motorA, Fields.CONTROL_LEADER.key()) == Value.U8(1) }
        // The verdict lines name the leader and the right-hand side by their chip labels.
        app.waitFor("the verdicts") {
            present(hasText(text(R.string.setup_machine_leader_one, "Ixlalin 0x02"))) &&
                present(hasText(text(R.string.setup_machine_side_right, "Ixlalin 0x03")))
        }
    }

    @Test
    fun levelsTheImuSetsItsOrientationAndRunsTheChecks() {
        openSetup()
        tap(hasTestTag(SETUP_LEVEL_TAG))
        // Levelling writes trims to index 0 of the level trim field on motorA, where the test
        // expects 150.
        app.waitFor("the trims written") { stored(bus.motorA, Fields.ATTITUDE_LEVEL_TRIM.at(0).key(0)) == Value.I16(150) }
        settled()
        // Choosing the component-down face writes a frame whose third axis sign is -1.
        tap(hasTestTag(setupFaceTag(Orientation.Face.COMPONENT_DOWN)))
        app.waitFor("the frame written") { stored(bus.motorA, Fields.IMU_AXIS_SIGN.at(2).key(2)) == Value.I32(-1) }
        tap(hasTestTag(SETUP_CHECK_LEVEL_TAG))
        app.waitFor("level passed") { present(hasText(text(R.string.setup_check_pass))) }
        bus.motorA.pitch = -1200
        app.waitFor("leaning") { (app.transport.telemetry.value[0x02]?.cyclic?.pitch ?: 0) < -1000 }
        tap(hasTestTag(SETUP_CHECK_LEAN_TAG))
        app.waitFor("both steps passed") {
            // Two pass texts mean both the level and the lean steps passed.
            compose.onAllNodes(hasText(text(R.string.setup_check_pass)), useUnmergedTree = true).fetchSemanticsNodes().size == 2
        }
    }

    @Test
    fun showsMachineStatusWithSimulateRiderAndTravel() {
        openSetup()
        // Simulate rider turns on with a long press, not a tap.
        compose.onNodeWithTag(SIM_RIDER_TAG).performScrollTo().performTouchInput { longClick() }
        app.waitFor("simulate rider on") { present(hasText(text(R.string.sim_rider_on))) }
        // The odometers read 0 within the travel section.
        app.waitFor("the odometers") { present(hasText(text(R.string.setup_travel_value, 0)) and hasAnyAncestor(hasTestTag(TRAVEL_SECTION_TAG))) }
    }

    @Test
    fun rereadsARestartedBoardAndRewalksWhenAnUnknownNodeReports() {
        openSetup()
        bus.motorA.store[name] = Value.Str("Fresh")
        // A new boot tag marks the board as restarted, so the screen rereads it and picks up the
        // new name.
        bus.motorA.bootTag++
        app.waitFor("the restarted board read again") { present(hasText("Fresh 0x02")) }
        settled()
        // 0x05 is an address the app has not found yet, so its telemetry starts a rewalk.
        bus.motorB.addr = 0x05
        // Its lean wavers as a real board's does, so 0x05 keeps reporting new telemetry: a rewalk
        // dropped while another operation holds the bus is asked for again.
        app.waitFor("the rewalk finding 0x05", timeoutMs = 30_000) {
            bus.motorB.pitch = if (bus.motorB.pitch == StandInBus.LEAN_PITCH) StandInBus.LEAN_PITCH + 1 else StandInBus.LEAN_PITCH
            present(hasText("Ixlalin 0x05"))
        }
    }

    @Test
    fun findsMotorControllersThatComeOnTheBusAfterConnecting() {
        // Port 1 of the bridge starts empty, so connect finds one motor controller only.
        bus.bridge.ports[1] = Walk.PORT_UART to null
        app.connect(boards = 1)
        // motorA, plugged in after connecting, must be found by a later rewalk; 3 nodes means the
        // bridge and both controllers.
        bus.bridge.ports[1] = Walk.PORT_UART to bus.motorA
        app.waitFor("the rewalk finding both motor controllers", timeoutMs = 60_000) { app.transport.nodes.value.size == 3 }
    }
}
