/*
 * Tests LayoutModel's rules in virtual time against FakeLayoutBoard, without any UI. model()
 * builds the model on the test's backgroundScope, feeds it the shown-board flow and an armed
 * check, and runs the first read pass to completion. Tests then script board answers, stage edits,
 * call apply or refresh, and advance the scheduler with runCurrent or advanceTimeBy before reading
 * state.value and the board's call log.
 */
package com.dalvaro.remote.layout

import com.dalvaro.remote.LayoutModel
import com.dalvaro.remote.SLOT_RETRY_MS
import com.dalvaro.remote.SLOT_TRIES
import com.dalvaro.remote.LayoutNotice
import com.dalvaro.remote.layout.FakeLayoutBoard.Companion.ADDRESS
import com.dalvaro.remote.layout.FakeLayoutBoard.Companion.telemetryOf
import com.ixlalin.protocol.board.BoardFields
import com.ixlalin.protocol.board.Layout
import com.ixlalin.protocol.checks.Check
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.NO_PORT
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class LayoutRulesTest {
    private val board = FakeLayoutBoard()
    /**
     * Read through a lambda on each check, so a test can arm midway.
     */
    private var armed = false
    /**
     * The board on screen; setting a new value makes the model drop its edits and read again.
     */
    private val shown = MutableStateFlow<Int?>(ADDRESS)

    private fun slot(def: FieldDef, index: Int = 0) = Layout.SLOTS.first { it.key == def.key(index) }
    private val buzzer = slot(Fields.BOARD_BUZZER)
    private val green = slot(Fields.LED_GREEN)
    private val red = slot(Fields.LED_RED)
    private fun pb(pin: Int) = Value.Pin(1, pin)

    private fun TestScope.model(): LayoutModel =
        LayoutModel(board, backgroundScope, shown) { armed }.also { it.onShown(); runCurrent() }

    @Test
    fun `stored values resolve to fields without absent pins, and differ slot by slot`() {
        // Green's PB3 stays, red's pin with NO_PORT counts as absent and is dropped, and
        // NODE_ADDRESS is no layout slot, leaving one field.
        val stored = Layout.fieldsFrom(
            mapOf(green.key to pb(3), red.key to Value.Pin(NO_PORT, 0), Fields.NODE_ADDRESS.key() to Value.U8(5)),
        )
        assertEquals(BoardFields(mapOf(green.key to pb(3))), stored)
        // A value of another type than its slot's is no layout.
        assertNull(Layout.fieldsFrom(mapOf(green.key to Value.U8(1))))
        val staged = stored!!.without(green).with(red, pb(4)).with(buzzer, pb(5))
        // Edited as green, red, buzzer, the delta still comes out in slot order.
        assertEquals(listOf(buzzer, green, red), Layout.delta(stored, staged))
    }

    @Test
    fun `apply clears first, writes in slot order, rereads, and a restart ends the wait`() = runTest {
        board.store[green.key] = pb(3)
        val m = model()
        m.stage(red, pb(4))
        m.clear(green)
        m.stage(buzzer, pb(5))
        m.apply()
        runCurrent()
        // Green's clear (field 9) goes first, then buzzer (8) and red (11) in slot order.
        assertEquals(listOf("unstore 9.0", "write 8.0", "write 11.0"), board.calls)
        val s = m.state.value
        // The reread state mirrors the board's store.
        assertEquals(board.store.toMap(), s.values)
        // written includes the cleared slot as well as the two written ones.
        assertEquals(setOf(green.key, buzzer.key, red.key), s.written)
        assertTrue(s.awaitingPowerCycle)
        // A new bootTag in telemetry reads as a restart and ends the wait.
        board.telemetry.value = mapOf(ADDRESS to telemetryOf(ChipTag.F130C8, bootTag = 2))
        runCurrent()
        assertFalse(m.state.value.awaitingPowerCycle)
    }

    @Test
    fun `a layout refused by the checks, an unknown chip or arming writes nothing`() = runTest {
        val m = model()
        // One hall of three: the group is incomplete.
        m.stage(slot(Fields.MOTOR_HALL_A), pb(3))
        m.apply()
        assertEquals(Check.GROUP, (m.state.value.notice as LayoutNotice.CheckRefused).refusal.check)
        board.telemetry.value = mapOf(ADDRESS to telemetryOf(ChipTag.Unknown))
        runCurrent()
        // The hall edit is still staged, yet the unknown chip is reported instead of the group
        // refusal.
        m.apply()
        assertEquals(LayoutNotice.ChipUnknown, m.state.value.notice)
        armed = true
        // revertAll is refused while armed too: the hall edit is still in the delta below.
        m.revertAll()
        m.apply()
        assertEquals(LayoutNotice.ReadOnlyWhileArmed, m.state.value.notice)
        assertEquals(1, m.state.value.delta.size)
        runCurrent()
        // Even after pending work runs, no write or unstore reached the board.
        assertTrue(board.calls.isEmpty())
    }

    @Test
    fun `failed reads and writes end in their notices`() = runTest {
        // Scripted once, so only the first read of green times out.
        board.answers["read" to green.key] = TimedOut
        val m = model()
        assertEquals(LayoutNotice.Unanswered(green.key), m.state.value.notice)
        // A silent board ends the pass: every slot from there on is unread, and nothing is applied.
        assertEquals(Layout.SLOTS.drop(Layout.SLOTS.indexOf(green)).map { it.key }.toSet(), m.state.value.unread)
        m.stage(buzzer, pb(5))
        m.apply()
        // An incomplete read blocks apply.
        assertEquals(LayoutNotice.NotRead, m.state.value.notice)

        // A slot held for a moment is waited for; one held on is told.
        board.answers["read" to red.key] = Busy
        m.refresh()
        // One Busy answer costs one retry after SLOT_RETRY_MS, after which the pass completes with
        // no notice.
        advanceTimeBy(SLOT_RETRY_MS)
        runCurrent()
        assertEquals(null, m.state.value.notice)
        board.busy = true
        m.refresh()
        // With every call busy, SLOT_TRIES retries run out and SlotBusy is reported.
        advanceTimeBy(SLOT_RETRY_MS * SLOT_TRIES)
        runCurrent()
        assertEquals(LayoutNotice.SlotBusy, m.state.value.notice)

        board.busy = false
        m.refresh()
        runCurrent()
        // The buzzer edit staged earlier survived the refreshes and is joined by red.
        m.stage(red, pb(4))
        board.answers["write" to buzzer.key] = Refused(CfgRefusal.NO_SPACE)
        m.apply()
        runCurrent()
        assertEquals(LayoutNotice.BoardRefused(buzzer.key, CfgRefusal.NO_SPACE), m.state.value.notice)
        // The apply stopped at the refusal; both edits stay staged.
        assertEquals(listOf("write 8.0"), board.calls)
        assertEquals(listOf(buzzer, red), m.state.value.delta)

        board.answers["write" to buzzer.key] = TimedOut
        m.apply()
        runCurrent()
        assertEquals(LayoutNotice.Unanswered(buzzer.key), m.state.value.notice)
    }

    @Test
    fun `a new board on screen drops the staged edits and is read`() = runTest {
        val m = model()
        m.stage(buzzer, pb(5))
        board.store[green.key] = pb(3)
        // The fake ignores the node, so the new board reads the same store, now holding green.
        shown.value = 0x22
        runCurrent()
        val s = m.state.value
        assertEquals(LayoutNotice.BoardChanged(ADDRESS), s.notice)
        assertEquals(BoardFields(mapOf(green.key to pb(3))), s.staged)
    }
}
