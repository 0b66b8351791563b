/*
 * Drives the Layout screen of the full app through Compose clicks against the StandInBus boards,
 * then checks both the screen and the boards' stores. Each test connects, opens Layout from the
 * navigation menu and waits for a complete read. pick() and click() stage and apply edits, and
 * waitFor polls the model's layout state until a job settles. The getters reread the activity,
 * model and state on every access, so each assertion sees the current state.
 */
package com.dalvaro.remote.layout

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.LayoutNotice
import com.dalvaro.remote.R
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.standin.StandInBus
import com.dalvaro.remote.ui.screens.LAYOUT_APPLY_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_CLEAR_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_DISMISS_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_LOCK_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_PART_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_POWER_CYCLE_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_REFRESH_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_RETRY_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_REVERT_ALL_TAG
import com.dalvaro.remote.ui.screens.LAYOUT_SET_TAG
import com.dalvaro.remote.ui.screens.NAV_MENU_TAG
import com.dalvaro.remote.ui.screens.layoutChangeTag
import com.dalvaro.remote.ui.screens.layoutOptionTag
import com.dalvaro.remote.ui.screens.layoutRevertTag
import com.dalvaro.remote.ui.screens.layoutRowTag
import com.dalvaro.remote.ui.screens.navItemTag
import com.ixlalin.protocol.board.Layout
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Names
import com.ixlalin.protocol.store.Value
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Layout screen's jobs, run on the stand-in from the app's own screens. */
@RunWith(AndroidJUnit4::class)
class LayoutJobsTest {
    @get:Rule
    val app = AppHarness()

    private val activity get() = app.compose.activity
    private val model get() = app.model
    private val layout get() = model.layoutModel.state.value
    private val motors get() = listOf(app.board.bus.motorA, app.board.bus.motorB)

    /** The stand-in board on the Layout screen. */
    private val target: StandInBus.Board get() = app.board.bus.boards.first { it.addr == layout.board }

    /**
     * Looks up the slot for the field's index-0 key; first throws if Layout.SLOTS has none.
     */
    private fun slot(def: FieldDef) = Layout.SLOTS.first { it.key == def.key(0) }
    private val green = slot(Fields.LED_GREEN)
    private val buzzer = slot(Fields.BOARD_BUZZER)
    private val pa0 = Value.Pin(0, 0)

    private fun openLayout() {
        app.connect()
        app.waitFor("both motor controllers known") { model.setupModel.state.value.rideFactsRead }
        app.compose.onNodeWithTag(NAV_MENU_TAG).performClick()
        app.compose.onNodeWithTag(navItemTag("LAYOUT")).performClick()
        read()
    }

    /**
     * A read counts as done only when staged values and the chip are both known, no slot is left
     * unread and no job is running.
     */
    private fun read() = app.waitFor("layout read") {
        layout.staged != null && layout.chip != null && layout.unread.isEmpty() && !layout.busy
    }

    /**
     * Scrolls the tagged node's scroll parent until the node is visible, then clicks it.
     */
    private fun click(tag: String) = app.compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Opens [slot]'s pin dialog, picks the option tagged [option] and sets it. */
    private fun pick(slot: LayoutSlot, option: String) {
        click(layoutChangeTag(slot.key))
        click(option)
        // The dialog's Set button is clicked without the scroll that click() does.
        app.compose.onNodeWithTag(LAYOUT_SET_TAG).performClick()
    }

    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Test
    fun readsTheLayoutAndTheChipOfTheBoardOnScreen() {
        motors.forEach { it.store[green.key] = Value.Pin(1, 3) }
        openLayout()
        app.compose.onNodeWithTag(LAYOUT_PART_TAG).assertTextEquals(text(R.string.layout_part, "gd32f130c8"))
        // Pin(1, 3) is rendered as PB3 inside green's row.
        app.compose.onNode(hasText("PB3") and hasAnyAncestor(hasTestTag(layoutRowTag(green.key)))).assertExists()
        // Only the stored slot appears in the staged values; slots with nothing stored are absent.
        assertEquals(mapOf(green.key to Value.Pin(1, 3)), layout.staged?.values)
    }

    @Test
    fun stagesAPinFromThePinDialogClearsOneAndRevertsOneAndAll() {
        motors.forEach { it.store[green.key] = Value.Pin(1, 3) }
        openLayout()
        pick(buzzer, layoutOptionTag(0))
        pick(green, LAYOUT_CLEAR_TAG)
        // The delta follows slot order: buzzer, then green.
        app.waitFor("two changes") { layout.delta == listOf(buzzer, green) }
        // Option 0 is PA0 and the buzzer had nothing stored, so its line runs from absent to PA0.
        val line = text(R.string.layout_delta_line, text(R.string.layout_field_buzzer), text(R.string.layout_absent), "PA0")
        app.compose.onNodeWithText(line).assertExists()

        click(layoutRevertTag(buzzer.key))
        app.waitFor("one change") { layout.delta == listOf(green) }
        click(LAYOUT_REVERT_ALL_TAG)
        app.waitFor("no change") { layout.delta.isEmpty() }
        app.compose.onNodeWithText(text(R.string.layout_no_changes)).assertExists()
        // None of the staging or reverting reached the board: green still holds PB3.
        assertEquals(Value.Pin(1, 3), target.store[green.key])
    }

    @Test
    fun appliesAGoodLayoutAndShowsTheRefusalOfABadOne() {
        openLayout()
        // One Hall input alone: the checks refuse the incomplete group.
        val hall = Layout.SLOTS.first { it.key == Fields.MOTOR_HALL_A.key(0) }
        pick(hall, layoutOptionTag(0))
        click(LAYOUT_APPLY_TAG)
        // Read with no waitFor: the check refusal is already in state when the click returns.
        val refused = layout.notice as LayoutNotice.CheckRefused
        app.compose.onNodeWithText(text(R.string.layout_notice_check_refused, refused.refusal.msg)).assertExists()
        // The refused layout wrote nothing.
        assertNull(target.store[hall.key])

        click(LAYOUT_DISMISS_TAG)
        click(LAYOUT_REVERT_ALL_TAG)
        pick(buzzer, layoutOptionTag(0))
        click(LAYOUT_APPLY_TAG)
        // Waits for the write, the readback and the power-cycle prompt together.
        app.waitFor("written and read back") { target.store[buzzer.key] == pa0 && layout.awaitingPowerCycle && !layout.busy }
        app.compose.onNodeWithTag(LAYOUT_POWER_CYCLE_TAG).assertExists()

        // Raising bootTag reports a restart, which ends the power-cycle wait and starts another
        // read.
        target.bootTag++
        app.waitFor("read again after the restart") { !layout.awaitingPowerCycle && !layout.busy }
        // The reread stored layout holds the applied pin.
        assertEquals(pa0, layout.stored?.let { buzzer.of(it) })
    }

    @Test
    fun refusesToChangeTheLayoutWhileArmed() {
        openLayout()
        pick(buzzer, layoutOptionTag(0))
        activity.runOnUiThread { model.toggleArm() }
        app.waitFor("armed") { model.uiState.value.armed }
        app.compose.onNodeWithTag(LAYOUT_LOCK_TAG).assertExists()
        app.compose.onNodeWithTag(LAYOUT_APPLY_TAG).assertIsNotEnabled()
        app.compose.onNodeWithTag(layoutChangeTag(green.key)).assertIsNotEnabled()
        // Calling apply directly, past the disabled button, is still refused by the model itself.
        model.layoutModel.apply()
        assertEquals(LayoutNotice.ReadOnlyWhileArmed, layout.notice)
        assertNull(target.store[buzzer.key])
    }

    @Test
    fun tellsWhenTheBoardDoesNotAnswerIsBusyOrRefuses() {
        openLayout()
        val board = target
        val address = board.addr
        // With no address the board stops answering, so the first slot's read goes unanswered and
        // the pass stops there.
        board.addr = null
        click(LAYOUT_REFRESH_TAG)
        val first = Layout.SLOTS.first().key
        app.waitFor("unanswered") { layout.notice == LayoutNotice.Unanswered(first) && !layout.busy }
        board.addr = address
        app.compose.onNodeWithText(text(R.string.layout_notice_unanswered, Names.pathOf(first))).assertExists()
        click(LAYOUT_RETRY_TAG)
        read()

        // Other requests hold the one slot for longer than the screen waits for it.
        val hold = thread { runBlocking { repeat(2) { app.transport.readConfig(first, 0x7E) } } }
        // The 50 ms pause lets the background read take the slot before the refresh asks for it.
        Thread.sleep(50)
        click(LAYOUT_REFRESH_TAG)
        app.waitFor("busy") { layout.notice == LayoutNotice.SlotBusy }
        hold.join()
        click(LAYOUT_RETRY_TAG)
        read()

        // The board's store is full.
        board.capacity = board.store.size
        pick(buzzer, layoutOptionTag(0))
        click(LAYOUT_APPLY_TAG)
        app.waitFor("refused") { layout.notice == LayoutNotice.BoardRefused(buzzer.key, CfgRefusal.NO_SPACE) && !layout.busy }
        app.compose.onNodeWithText(text(R.string.layout_notice_refused, Names.pathOf(buzzer.key), "NO_SPACE")).assertExists()
    }
}
