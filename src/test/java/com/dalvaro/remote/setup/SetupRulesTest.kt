/*
 * Tests SetupModel's queue rules on FakeBus under a virtual clock. The cases cover write order
 * between leader and follower, edits settled into one write for both controllers, and machine keys
 * read from one controller. They also cover refusals, busy slots and timeouts, the attitude
 * checks, and rewalk requests. Each test builds a model in the test's background scope, lets its
 * first reads run with runCurrent, then acts and moves the clock with settle. A scripted answer
 * bypasses the store and the writes log, so an empty writes list shows a write was refused or
 * never sent.
 */
package com.dalvaro.remote.setup

import com.dalvaro.remote.Blocked
import com.dalvaro.remote.CheckResult
import com.dalvaro.remote.RotationCheck
import com.dalvaro.remote.SLOT_TRIES
import com.dalvaro.remote.SetupModel
import com.dalvaro.remote.SetupNotice
import com.dalvaro.remote.WriteState
import com.dalvaro.remote.machineDifferences
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.setup.FakeBus.Companion.LEFT
import com.dalvaro.remote.setup.FakeBus.Companion.BRIDGE
import com.dalvaro.remote.setup.FakeBus.Companion.RIGHT
import com.ixlalin.protocol.checks.Check
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the Setup jobs rest on, against [FakeBus]. */
@OptIn(ExperimentalCoroutinesApi::class)
class SetupRulesTest {
    private val bus = FakeBus()
    /**
     * Read through the lambda given to SetupModel at each check, so setting it mid-test changes
     * later edits.
     */
    private var armed = false
    private val pack = SetupFields.PACK_CELLS.key
    private val leader = SetupFields.CONTROL_LEADER.key
    private val name = SetupFields.DEVICE_NAME.key

    /** Runs [body] on a scheduler of its own: a plain `runTest` reaches for `Dispatchers.Main`, which
     *  loads Android's classes outside Robolectric and breaks the Robolectric tests run after it. */
    private fun test(body: suspend TestScope.() -> Unit) = runTest(StandardTestDispatcher(TestCoroutineScheduler()), testBody = body)

    /** A shown model on the bus, every ride fact and the first motor controller read. */
    private fun TestScope.shown(): SetupModel {
        // backgroundScope lets the model's long-running coroutines run without runTest waiting for
        // them, and cancels them at the end.
        val model = SetupModel(bus, backgroundScope) { armed }
        model.onShown()
        runCurrent()
        return model
    }

    /** Runs the model past every settle and slot wait (its coroutines are background work). */
    private fun TestScope.settle() {
        // Five seconds of virtual time, past the model's settle and slot waits.
        advanceTimeBy(5_000)
        runCurrent()
    }

    /**
     * Null when no write for the key was queued on that node.
     */
    private fun SetupModel.writeOf(node: Int, key: Key) = state.value.setupOf(node).writes[key]?.state

    /** Both controllers set to a balance machine; [leads] is the one set as leader. */
    private fun balance(leads: Int?) {
        for (node in listOf(LEFT, RIGHT)) {
            bus.stores.getValue(node)[SetupFields.CONTROL_MODE.key] = Value.U8(1)
            // Only the node equal to leads stores 1; null makes neither a leader.
            bus.stores.getValue(node)[leader] = Value.U8(if (node == leads) 1 else 0)
        }
    }

    @Test
    fun leaderWritesWaitForTheFollowersAndAreSkippedWhenOneFails() = test {
        balance(leads = LEFT)
        bus.stores.getValue(LEFT)[SetupFields.CONTROL_FRAME.key] = Value.U8(1)
        bus.stores.getValue(RIGHT)[SetupFields.CONTROL_FRAME.key] = Value.U8(1)
        val model = shown()
        // The old leader LEFT is written 0 before RIGHT is written 1.
        model.chooseLeader(RIGHT)
        settle()
        assertEquals(listOf("21 30.0=U8(v=0)", "22 30.0=U8(v=1)"), bus.writes)

        bus.writes.clear()
        // The refusal goes to RIGHT, now the follower and so written first; LEFT's leader write is
        // then skipped, not sent.
        bus.script(RIGHT, leader, Refused(CfgRefusal.BAD))
        model.chooseLeader(LEFT)
        settle()
        assertEquals(WriteState.Refused(CfgRefusal.BAD), model.writeOf(RIGHT, leader))
        assertEquals(WriteState.Skipped, model.writeOf(LEFT, leader))
        assertEquals(emptyList<String>(), bus.writes)
    }

    @Test
    fun editsSettleIntoOneWriteAndAMachineRowGoesToEveryController() = test {
        val model = shown()
        // Edits 150 ms apart: 200 ms after the second nothing is sent yet, and once settled only
        // the last value, 12, goes out, to both controllers.
        model.edit(pack, Value.U8(10))
        advanceTimeBy(150)
        model.edit(pack, Value.U8(12))
        advanceTimeBy(200)
        assertEquals(emptyList<String>(), bus.writes)
        settle()
        assertEquals(listOf("21 36.0=U8(v=12)", "22 36.0=U8(v=12)"), bus.writes)
        assertEquals(WriteState.Written, model.writeOf(RIGHT, pack))
    }

    @Test
    fun machineKeysAreReadOnOneControllerUntilTheBoardsReportTheyDiffer() = test {
        bus.stores.getValue(LEFT)[pack] = Value.U8(10)
        bus.stores.getValue(RIGHT)[pack] = Value.U8(13)
        val model = shown()
        // Until told otherwise, the model reads pack from LEFT only, so RIGHT shows LEFT's 10, not
        // its own 13.
        assertEquals(Value.U8(10), model.state.value.setupOf(RIGHT).values[pack])
        // This fault word from LEFT is the report that makes the model read each controller, so
        // the difference shows per node.
        bus.report(LEFT, fault = 0x2000)
        settle()
        assertEquals(mapOf(LEFT to Value.U8(10), RIGHT to Value.U8(13)), model.state.value.machineDifferences[pack])
    }

    @Test
    fun refusedEditsAreNoticedAndNeverSent() = test {
        balance(leads = null)
        val model = shown()
        // With no leader set, the frame choice fails the LEADER check and is refused at once with
        // a notice.
        model.chooseFrame(1)
        assertEquals(Check.LEADER, (model.state.value.notice as SetupNotice.CheckRefused).refusal.check)
        // While armed, an edit is refused before queuing, so no write state appears.
        armed = true
        model.edit(pack, Value.U8(12))
        settle()
        assertEquals(null, model.writeOf(LEFT, pack))

        armed = false
        // Only LEFT is scripted; the empty writes list shows RIGHT's write never reached the bus.
        bus.script(LEFT, pack, Refused(CfgRefusal.ARMED))
        model.edit(pack, Value.U8(12))
        settle()
        // The board's armed refusal drops the write still queued for the other controller.
        assertEquals(WriteState.Refused(CfgRefusal.ARMED), model.writeOf(RIGHT, pack))
        assertEquals(emptyList<String>(), bus.writes)
    }

    @Test
    fun aBusySlotIsAskedAgainAndAnUnansweredWriteTrustsTheReread() = test {
        val model = shown()
        // Two Busy answers, then the store: the slot is asked again and the write lands.
        bus.script(LEFT, name, Busy, Busy)
        model.edit(name, Value.Str("Left"))
        settle()
        assertEquals(WriteState.Written, model.writeOf(LEFT, name))

        // SLOT_TRIES Busy answers use up every try, so the write ends SlotBusy and the store keeps
        // Left.
        bus.script(LEFT, name, *Array(SLOT_TRIES) { Busy })
        model.edit(name, Value.Str("Port"))
        settle()
        assertEquals(WriteState.SlotBusy, model.writeOf(LEFT, name))
        assertEquals(listOf("21 2.0=Str(v=Left)"), bus.writes)

        // Reads and writes of one node and key share the script queue: the write times out, then
        // the reread answers Aft, which matches, so the write counts as written.
        bus.script(LEFT, name, TimedOut, ReadValue(Value.Str("Aft")))
        model.edit(name, Value.Str("Aft"))
        settle()
        assertEquals(WriteState.Written, model.writeOf(LEFT, name))
        // This time the reread falls to the store, which still holds Left because the scripted
        // answers bypassed it; Left is not Bow, so the write is Unanswered.
        bus.script(LEFT, name, TimedOut)
        model.edit(name, Value.Str("Bow"))
        settle()
        assertEquals(WriteState.Unanswered, model.writeOf(LEFT, name))
    }

    @Test
    fun levelAndTheRotationChecksJudgeTheLiveAttitude() = test {
        val model = shown()
        model.checkLevel()
        // No report from LEFT yet, so the check cannot run.
        assertEquals(SetupNotice.CheckUnavailable(Blocked.NO_TELEMETRY), model.state.value.notice)
        bus.report(LEFT, pitch = 900, roll = -1000)
        runCurrent()
        model.checkLevel()
        assertEquals(CheckResult.PASS, model.state.value.rotationCheck.level)
        model.setLevel()
        settle()
        // The trims written are the live pitch and roll, 900 and -1000, at indexes 0 and 1.
        assertEquals(listOf("21 24.0=I16(v=900)", "21 24.1=I16(v=-1000)"), bus.writes)

        // Forward lean is judged by pitch: -1000 passes, 1001 fails and 999 is inconclusive.
        for ((pitch, result) in listOf(999 to CheckResult.INCONCLUSIVE, -1000 to CheckResult.PASS, 1001 to CheckResult.FAIL)) {
            bus.report(LEFT, pitch = pitch)
            runCurrent()
            model.checkForwardLean()
            assertEquals(result, model.state.value.rotationCheck.forwardLean)
        }
        // Level is judged against the last report, pitch 1001 and roll 0.
        model.checkLevel()
        assertEquals(CheckResult.FAIL, model.state.value.rotationCheck.level)

        // Signs -1, 1, 1 on these axes are refused as mirrored, while -1, -1, 1 is accepted and
        // clears the rotation checks.
        model.editFrame(listOf(1, 3), listOf(-1, 1, 1))
        assertEquals(SetupNotice.FrameRefused(Orientation.Refusal.MIRRORED), model.state.value.notice)
        model.editFrame(listOf(1, 3), listOf(-1, -1, 1))
        assertEquals(RotationCheck(), model.state.value.rotationCheck)
    }

    @Test
    fun anUnknownNodeStartsARewalkFromTheAttachedBoardAndTheControllersHeard() = test {
        shown()
        bus.report(LEFT)
        // 0x23 is not among FakeBus's nodes, so its report asks for a rewalk.
        bus.report(0x23)
        settle()
        // The probe holds the attached bridge and LEFT, the controller that reported; RIGHT never
        // reported and is left out.
        assertEquals(listOf(listOf(BRIDGE, LEFT)), bus.rewalks)
    }
}
