package com.dalvaro.remote.tune

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneNotice
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.standin.StandInBus
import com.dalvaro.remote.ui.screens.NAV_MENU_TAG
import com.dalvaro.remote.ui.screens.TUNE_DISMISS_TAG
import com.dalvaro.remote.ui.screens.TUNE_REFERENCE_STATE_TAG
import com.dalvaro.remote.ui.screens.TUNE_REFRESH_TAG
import com.dalvaro.remote.ui.screens.TUNE_REVERT_TAG
import com.dalvaro.remote.ui.screens.TUNE_SAVE_TAG
import com.dalvaro.remote.ui.screens.TUNE_TARGET_TAG
import com.dalvaro.remote.ui.screens.boardHex
import com.dalvaro.remote.ui.screens.navItemTag
import com.dalvaro.remote.ui.screens.seconds
import com.dalvaro.remote.ui.screens.tuneBackOffTag
import com.dalvaro.remote.ui.screens.tuneBoundSliderTag
import com.dalvaro.remote.ui.screens.tuneBoundTag
import com.dalvaro.remote.ui.screens.tuneEntryTag
import com.dalvaro.remote.ui.screens.tuneReferenceEntryTag
import com.dalvaro.remote.ui.screens.tuneReferenceSetTag
import com.dalvaro.remote.ui.screens.tuneSetTag
import com.dalvaro.remote.ui.screens.tuneSliderTag
import com.dalvaro.remote.ui.screens.tuneStagedTag
import com.dalvaro.remote.ui.screens.tuneStepUpTag
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Value
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Tune screen's jobs, run on the stand-in from the app's own screens. */
@RunWith(AndroidJUnit4::class)
class TuneJobsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Index 0 of the CONTROL_SF_GAINS group, named gp in the screen's notices.
     */
    private val gp = Gains.key(Gains.CONTROL_SF_GAINS, 0)
    private val speedMax = Gains.key(Gains.CONTROL_REFERENCE, 0)
    /**
     * A drive bound, which this screen writes to the board's store rather than staging it.
     */
    private val posClamp = SetupFields.DRIVE_BOUNDS[0].key
    private val activity get() = app.compose.activity
    private val model get() = app.model
    private val tune get() = model.tuneModel.state.value

    /** The stand-in board on the Tune screen. */
    private val target: StandInBus.Board get() = app.board.bus.boards.first { it.addr == tune.target }

    /** Connects and opens the Tune screen, once the target's values are read. */
    private fun openTune() {
        app.connect()
        app.waitFor("both motor controllers known") { model.setupModel.state.value.rideFactsRead }
        app.compose.onNodeWithTag(NAV_MENU_TAG).performClick()
        app.compose.onNodeWithTag(navItemTag("TUNE")).performClick()
        read()
    }

    /**
     * A read is done once a target is set, the gains are not stale and no job runs.
     */
    private fun read() = app.waitFor("tune values read") { tune.target != null && !tune.gains.stale && !tune.busy }

    private fun click(tag: String) = app.compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun type(entryTag: String, text: String, setTag: String) {
        app.compose.onNodeWithTag(entryTag).performScrollTo().performTextReplacement(text)
        click(setTag)
    }

    private fun stagedOnBoard(value: Int) =
        app.waitFor("gp staged at $value") { target.staged[gp] == value && tune.gains.staged[gp] == value && !tune.busy }

    @Test
    fun readsTheTargetsValuesAndFollowsThePickedMotor() {
        // The two motors hold different staged gp values, which shows which one the screen read.
        app.board.bus.motorA.apply { staged[gp] = 1200; store[gp] = Value.I16(1000); store[posClamp] = Value.I16(300) }
        app.board.bus.motorB.apply { staged[gp] = 800; store[gp] = Value.I16(1000); store[posClamp] = Value.I16(300) }
        openTune()
        val first = target
        assertEquals(first.staged[gp], tune.gains.staged[gp])
        assertEquals(1000, tune.gains.flash[gp])
        // The test stages nothing for speedMax, and the screen shows the reference default.
        assertEquals(Gains.REFERENCE_DEFAULT[0], tune.gains.staged[speedMax])
        assertEquals(300, tune.bound(posClamp))
        app.compose.onNodeWithTag(tuneStagedTag(0)).assertTextEquals(first.staged[gp].toString())

        val other = tune.motors.first { it.address != tune.target }.address
        // The target chip's tag ends with the board's hex address.
        click("${TUNE_TARGET_TAG}_${boardHex(other)}")
        app.waitFor("the other motor read") { tune.target == other && !tune.gains.stale && !tune.busy }
        app.compose.onNodeWithTag(tuneStagedTag(0)).assertTextEquals(target.staged[gp].toString())
    }

    @Test
    fun stagesAGainBySliderStepsEntryAndBackOffWhileItConverges() {
        openTune()
        // SetProgress on the slider stages 2000.
        app.compose.onNodeWithTag(tuneSliderTag(0)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        stagedOnBoard(2000)
        // One step up adds 50.
        click(tuneStepUpTag(0))
        stagedOnBoard(2050)
        type(tuneEntryTag(0), "6050", tuneSetTag(0))
        stagedOnBoard(6050)
        // 4000 counts at 2 a pass take at least 8 s to ramp.
        assertTrue(tune.gains.converging.getValue(gp) >= 8000L)
        val bound = seconds(tune.gains.converging.getValue(gp))
        app.compose.onNodeWithText(activity.getString(R.string.tune_converging_row, bound)).assertExists()
        // Back-off stages a lower value, which this test expects to be 4538.
        click(tuneBackOffTag(0))
        stagedOnBoard(4538)
    }

    @Test
    fun setsAReference() {
        openTune()
        type(tuneReferenceEntryTag(0), "100", tuneReferenceSetTag(0))
        // The reference is staged like a gain, and the state label reads live.
        app.waitFor("speed max staged") { target.staged[speedMax] == 100 && tune.gains.staged[speedMax] == 100 }
        app.compose.onNodeWithTag(TUNE_REFERENCE_STATE_TAG).assertTextEquals(activity.getString(R.string.tune_reference_live))
    }

    @Test
    fun setsADriveBoundRefusingOneOutOfRangeAndAllWhileArmed() {
        openTune()
        app.compose.onNodeWithTag(tuneBoundSliderTag(posClamp)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(400f) }
        // The bound lands in the board's store and in the screen's state.
        app.waitFor("bound written") { target.store[posClamp] == Value.I16(400) && tune.bound(posClamp) == 400 }

        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tuneBoundTag(posClamp))))
            .performScrollTo().performTextReplacement("-5")
        // Uses this class's hasText helper, which takes a string resource id.
        app.compose.onNode(hasAnyAncestor(hasTestTag(tuneBoundTag(posClamp))) and hasText(R.string.setup_set)).performClick()
        app.waitFor("refused") { tune.notice == TuneNotice.BoundOutOfRange(posClamp) }
        // The refused -5 leaves the stored 400 untouched.
        assertEquals(Value.I16(400), target.store[posClamp])

        // toggleArm is run on the UI thread.
        activity.runOnUiThread { model.toggleArm() }
        app.waitFor("armed") { model.uiState.value.armed }
        app.compose.onNodeWithTag(tuneBoundSliderTag(posClamp)).assertIsNotEnabled()
        // Called on the model directly because the slider is disabled; the model answers with the
        // armed notice.
        model.tuneModel.setBound(posClamp, 500)
        assertEquals(TuneNotice.BoundWhileArmed, tune.notice)
    }

    @Test
    fun savesStagedValuesToFlashAndRevertsToFlash() {
        openTune()
        // From staged 0, one step up gives 50 and one unsaved key.
        click(tuneStepUpTag(0))
        stagedOnBoard(50)
        app.compose.onNodeWithText(activity.resources.getQuantityString(R.plurals.tune_unsaved_count, 1, 1)).assertExists()
        // Save copies the staged value to flash and leaves nothing unsaved.
        click(TUNE_SAVE_TAG)
        app.waitFor("saved") { target.store[gp] == Value.I16(50) && tune.unsavedKeys.isEmpty() && !tune.busy }

        click(tuneStepUpTag(0))
        stagedOnBoard(100)
        // Revert restages the flash value, 50, and leaves flash unchanged.
        click(TUNE_REVERT_TAG)
        app.waitFor("reverted") { target.staged[gp] == 50 && tune.unsavedKeys.isEmpty() && !tune.busy }
        assertEquals(Value.I16(50), target.store[gp])
    }

    @Test
    fun tellsWhenTheBoardRefusesIsBusyOrDoesNotAnswer() {
        openTune()
        // The board's own gain ceiling drops below what the screen read.
        target.store[Gains.key(Fields.CONTROL_GAIN_MAX.id, 0)] = Value.I16(100)
        // 500 exceeds the board's lowered ceiling of 100, so the board answers BAD.
        type(tuneEntryTag(0), "500", tuneSetTag(0))
        app.waitFor("refused") { tune.notice == TuneNotice.BoardRefused(gp, CfgRefusal.BAD) && !tune.busy }
        app.compose.onNodeWithText(activity.getString(R.string.tune_notice_refused_bad, "gp")).assertExists()
        click(TUNE_DISMISS_TAG)

        // Another request holds the one slot for its whole timeout.
        val hold = thread { runBlocking { app.transport.readConfig(gp, 0x7E) } }
        // The sleep gives the held read time to take the slot before Refresh asks for it.
        Thread.sleep(50)
        click(TUNE_REFRESH_TAG)
        app.waitFor("busy") { tune.notice == TuneNotice.SlotBusy }
        // The join waits for the held request to time out and free the slot.
        hold.join()
        click(TUNE_DISMISS_TAG)

        val board = target
        val address = board.addr
        // With no address the board answers nothing, so the reread of gp goes unanswered.
        board.addr = null
        click(TUNE_REFRESH_TAG)
        app.waitFor("unanswered") { tune.notice == TuneNotice.Unanswered(gp) }
        // Restored so the board answers again once the notice has been seen.
        board.addr = address
        app.compose.onNodeWithText(activity.getString(R.string.tune_notice_unanswered, "gp")).assertExists()
    }

    /**
     * Gives Compose's hasText a string-resource form, fully qualified because the text form is not
     * imported here.
     */
    private fun hasText(id: Int) = androidx.compose.ui.test.hasText(activity.getString(id))
}
