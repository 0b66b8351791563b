package com.dalvaro.remote.ride

import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.ble.LinkConfig
import com.dalvaro.remote.ble.NodeTick
import com.dalvaro.remote.ble.TickFrames
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.RiderCommand
import com.dalvaro.remote.ui.screens.RIDE_BOARDS_OFF_TAG
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the ride jobs rest on: arm gating, self-disarm, the send loop's frames and repeats, drive mixing. */
@RunWith(AndroidJUnit4::class)
class RideRulesTest {
    @get:Rule
    val app = AppHarness()

    private val model get() = app.model
    private val ui get() = model.uiState.value
    private val bus get() = app.board.bus

    /**
     * Waits for canArm before toggling, because toggleArm on a model that cannot arm leaves it
     * disarmed, as the first test shows.
     */
    private fun arm() {
        app.waitFor("armable") { ui.canArm }
        model.toggleArm()
        app.waitFor("armed") { ui.armed }
    }

    /** Takes the send loop over, so each call below is one tick. */
    private fun ticks(n: Int): List<List<NodeTick>> {
        // Stops the transport's own ticking, so nothing ticks between calls and each model.ticks()
        // returns one tick's list of NodeTick.
        app.transport.setTickSource(null)
        return List(n) { model.ticks() }
    }

    @Test
    fun armingIsGatedAndALostLinkDisarms() {
        // Before connect, toggling must leave the model disarmed.
        model.toggleArm()
        assertFalse("not connected", ui.armed)

        app.connect()
        app.waitFor("drive known") { ui.drive.targets.boards.isNotEmpty() }
        // An IMU fault bit on one motor controller is enough to block arming.
        bus.motorB.fault = FaultLamp.IMU.bit
        app.waitFor("blocked") { ui.armBlocked }
        model.toggleArm()
        assertFalse("a blocking fault refuses", ui.armed)

        // Clearing the fault word lets canArm come back, which arm() waits for.
        bus.motorB.fault = 0
        arm()
        // Arming keeps the drive it was given.
        assertEquals(ui.drive.targets, ui.driving)

        // The throttle is moved before the drop, so the zero throttleSpeed checked after
        // self-disarm shows the drive was reset, not just never set.
        model.throttleMove(0f, 100f)
        app.board.drop()
        app.waitFor("self-disarmed") { ui.selfDisarmed }
        assertFalse(ui.armed)
        assertEquals(0, ui.throttleSpeed)
    }

    @Test
    fun silentMotorBoardsTurnTheBoardsOffAndRefuseArming() {
        app.connect()
        app.waitFor("armable") { ui.canArm }
        // With both motor controllers unaddressed the boards read as off and arming is no longer
        // offered.
        bus.motorA.addr = null
        bus.motorB.addr = null
        app.waitFor("boards off") { ui.boardsOff }
        assertFalse(ui.canArm)
        app.compose.onNodeWithTag(RIDE_BOARDS_OFF_TAG).assertExists()
    }

    @Test
    fun aLatchStaysLitAfterTheBoardClearsItUntilTheNextArm() {
        app.connect()
        val address = bus.motorA.addr!!
        // The latch bit stays in lampWords after the board clears it: blockingOf shows the board's
        // own word is 0, and only arming wipes the held lamp.
        bus.motorA.fault = FaultLamp.LATCH.bit
        app.waitFor("latch lit") { ui.lampWords[address] == FaultLamp.LATCH.bit }
        bus.motorA.fault = 0
        app.waitFor("board cleared it") { ui.blockingOf(address) == 0 }
        assertEquals(FaultLamp.LATCH.bit, ui.lampWords[address])
        arm()
        assertEquals(0, ui.lampWords[address])
    }

    @Test
    fun theSendLoopSendsInputsOnChangeAndKeepaliveAndDrivesOnlyWhileArmed() {
        app.connect()
        arm()
        // Taken over before the inputs change, so the change is first seen by the recorded ticks.
        app.transport.setTickSource(null)
        model.throttleMove(25f, 100f)
        model.horn(true)
        // The horn changed the inputs: they go out three ticks running, then once ten ticks on.
        val run = ticks(LinkConfig.INPUTS_CHANGE_REPEATS + LinkConfig.INPUTS_KEEPALIVE_TICKS)
        // One tick per board on the bus, the motor boards with their drive frame.
        run.forEach { tick -> assertEquals(app.transport.nodes.value, tick.map { it.node }) }
        // A tick carries inputs whenever its frames are not DRIVE_ONLY; the expected list marks
        // the first INPUTS_CHANGE_REPEATS ticks and the last one, the keepalive.
        val inputs = run.map { tick -> tick.first().frames != TickFrames.DRIVE_ONLY }
        assertEquals(List(run.size) { it < LinkConfig.INPUTS_CHANGE_REPEATS || it == run.lastIndex }, inputs)
        val motor = run.first().first { it.node != bus.bridge.addr }
        // Drive 0 of a motor board holds the throttle demand, while the bridge node gets no
        // drives.
        assertEquals(16384, motor.drives.getValue(0).demand)
        assertTrue(motor.command.horn)
        assertTrue(run.first().first { it.node == bus.bridge.addr }.drives.isEmpty())

        // Once disarmed, every node gets only an inputs frame, and the command is the DISARMED one
        // still carrying the horn held earlier.
        model.toggleArm()
        val disarmed = ticks(1).single()
        assertTrue(disarmed.all { it.drives.isEmpty() && it.frames == TickFrames.INPUTS_ONLY })
        assertEquals(RiderCommand.DISARMED.withHorn(true), disarmed.first().command)
    }

    @Test
    fun theDifferentialMixSplitsTheTurnAndKeepsItAtFullSpeed() {
        // Side 1 stored on motorB before connect makes it the right-hand board, so setTurnAxis
        // yields a differential drive with a right target.
        bus.motorB.store[Fields.CONTROL_SIDE.key()] = Value.U8(1)
        app.connect()
        model.setTurnAxis(true)
        app.waitFor("differential") { ui.drive.targets.right != null }
        arm()
        val (left, right) = listOf(bus.motorA.addr, bus.motorB.addr)

        fun demands(): Pair<Int, Int> = ticks(1).single().let { tick ->
            tick.first { it.node == left }.drives.getValue(0).demand to tick.first { it.node == right }.drives.getValue(0).demand
        }
        // Half forward, a quarter turn right: left = f + s/2, right = f - s/2.
        model.joystickMove(25f, 62.5f, 100f, 100f)
        // From the expected values, f = 16384 and s/2 = 4096, giving left 20480 and right 12288.
        assertEquals(16384 + 4096 to 16384 - 4096, demands())
        // Full forward, same turn: both shift down so the difference stays.
        model.joystickMove(0f, 62.5f, 100f, 100f)
        // At full forward, f + s/2 would pass 32767, so both demands drop by 4096: left 32767 and
        // right 24575, still 8192 apart.
        assertEquals(32767 to 32767 - 8192, demands())
        // Releasing the throttle zeroes both demands, and no fault disarm was raised along the
        // way.
        model.throttleRelease()
        assertEquals(0 to 0, demands())
        assertNull(ui.faultDisarm)
    }
}
