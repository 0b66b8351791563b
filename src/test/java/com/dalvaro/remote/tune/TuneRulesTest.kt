/*
 * Drives TuneModel against FakeBoard under the coroutine test scheduler. Each test seeds the
 * fake's staged and flash maps, builds a shown model, and scripts failing answers per call name
 * and key in board.answers. It then checks the ordered board.calls log and the notice in
 * model.state. runCurrent runs the jobs a model call queued, and advanceTimeBy moves virtual time
 * for the converging marks.
 */
package com.dalvaro.remote.tune

import com.dalvaro.remote.TuneModel
import com.dalvaro.remote.TuneNotice
import com.dalvaro.remote.TuneSelection
import com.dalvaro.remote.model.NodeInfo
import com.dalvaro.remote.tune.FakeBoard.Companion.ADDRESS
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.config.Malformed
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.TuneMismatch
import com.ixlalin.protocol.config.WriteMismatch
import com.ixlalin.protocol.l3.ConfigResp
import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Value
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Tune jobs rest on, against [FakeBoard]. */
@OptIn(ExperimentalCoroutinesApi::class)
class TuneRulesTest {
    /**
     * Two gains of one field at indexes 0 and 1; in board.calls they print as the keys ending .0
     * and .1.
     */
    private val gp = Gains.key(Gains.CONTROL_SF_GAINS, 0)
    private val gr = Gains.key(Gains.CONTROL_SF_GAINS, 1)
    private val board = FakeBoard()
    /**
     * Read through the lambda given to the model, so flipping it between calls changes what the
     * next call sees.
     */
    private var armed = false

    /** A shown model bound to the board, its values read. */
    private fun TestScope.shown(): TuneModel {
        val selection = MutableStateFlow(TuneSelection(listOf(NodeInfo(ADDRESS, 1, null)), ADDRESS))
        val model = TuneModel(board, backgroundScope, selection, {}, { armed })
        model.onShown()
        // Lets the reads that onShown starts finish; the log is then cleared so each test's
        // expected calls begin after them.
        runCurrent()
        board.calls.clear()
        return model
    }

    /**
     * Staged values differ from flash for both keys, so both start unsaved.
     */
    private fun unsavedBoard() = board.apply {
        staged += mapOf(gp to 300, gr to 40)
        flash += mapOf(gp to Value.I16(200), gr to Value.I16(30))
    }

    @Test
    fun saveStopsPersistingAtAFailureButReadsEveryKeyBack() = runTest {
        unsavedBoard()
        val model = shown()
        armed = true
        model.save()
        assertEquals(TuneNotice.SaveWhileArmed, model.state.value.notice)
        armed = false
        board.answers["writeConfig" to gp] = TimedOut
        model.save()
        runCurrent()
        // The armed save sent nothing. The second save stops after gp's timed-out write and never
        // writes gr, yet reads both keys back through config and tune.
        assertEquals(
            listOf("writeConfig 39.0", "readConfig 39.0", "readConfig 39.1", "readTune 39.0", "readTune 39.1"),
            board.calls,
        )
        assertEquals(TuneNotice.Unanswered(gp), model.state.value.notice)
        model.save()
        runCurrent()
        assertEquals(emptyList<Any>(), model.state.value.unsavedKeys)
        assertEquals(Value.I16(40), board.flash[gr])
    }

    @Test
    fun revertStopsAtTheFirstRefusal() = runTest {
        unsavedBoard()
        val model = shown()
        board.answers["writeTune" to gp] = Refused(CfgRefusal.BAD)
        model.revert()
        runCurrent()
        // Revert writes gp's flash value 200 through writeTune and stops at the refusal, so gr is
        // never sent.
        assertEquals(listOf("writeTune 39.0 200"), board.calls)
        assertEquals(TuneNotice.BoardRefused(gp, CfgRefusal.BAD), model.state.value.notice)
        model.revert()
        runCurrent()
        assertEquals(mapOf(gp to 200, gr to 30), board.staged)
        assertEquals(emptyList<Any>(), model.state.value.unsavedKeys)
    }

    @Test
    fun dragsKeepTheLatestAndAReleaseWaitsForTheRunningOperation() = runTest {
        val model = shown()
        // Three slides made before the scheduler runs collapse into one write of the latest value,
        // 30.
        model.slide(gp, 10)
        model.slide(gp, 20)
        model.slide(gp, 30)
        runCurrent()
        assertEquals(listOf("writeTune 39.0 30"), board.calls)
        // The gate holds the refresh's board call open, so the slide and release below must wait
        // behind it.
        val gate = CompletableDeferred<Unit>().also { board.gate = it }
        model.refresh()
        runCurrent()
        model.slide(gp, 40)
        model.slideEnd(gp, 45)
        runCurrent()
        assertTrue(board.calls.none { it.startsWith("writeTune 39.0 4") })
        // Cleared before completing so later calls do not block; once refresh ends only the
        // release's 45 is written, and the slide to 40 is dropped.
        board.gate = null
        gate.complete(Unit)
        runCurrent()
        assertEquals(listOf("writeTune 39.0 30", "writeTune 39.0 45"), board.calls.filter { it.startsWith("writeTune") })
        assertEquals(45, model.state.value.gains.staged[gp])
    }

    @Test
    fun aConvergingMarkExpiresWithItsLatestEditAcrossTheWholeHull() = runTest {
        val model = shown()
        model.slideEnd(gp, 100)
        runCurrent()
        // 100 counts at 2 a pass, 250 passes a second.
        assertEquals(200L, model.state.value.gains.converging[gp])
        advanceTimeBy(150)
        model.slideEnd(gp, 150)
        runCurrent()
        // The ramp may still stand at 0, 150 counts away.
        assertEquals(300L, model.state.value.gains.converging[gp])
        // At 210 ms the first edit's 200 would have run out, yet the mark holds; at 451 ms, past
        // 150 + 300, it is gone.
        advanceTimeBy(60)
        runCurrent()
        assertEquals(300L, model.state.value.gains.converging[gp])
        advanceTimeBy(241)
        runCurrent()
        assertEquals(null, model.state.value.gains.converging[gp])
        assertTrue(model.hulls.isEmpty() && model.markTokens.isEmpty())
    }

    @Test
    fun eachFailedAnswerBecomesItsNotice() = runTest {
        val model = shown()
        // Each failing answer to gp's tune write maps to one notice; dismissNotice clears it so
        // every assert sees only its own case.
        val cases = listOf(
            Busy to TuneNotice.SlotBusy,
            TimedOut to TuneNotice.Unanswered(gp),
            Refused(CfgRefusal.UNKNOWN_KEY) to TuneNotice.BoardRefused(gp, CfgRefusal.UNKNOWN_KEY),
            TuneMismatch(25, 24) to TuneNotice.Mismatch(gp, 25, 24),
            Malformed(ConfigResp.of(gp, 6, null)) to TuneNotice.Garbled(gp),
        )
        for ((answer, notice) in cases) {
            board.answers["writeTune" to gp] = answer
            model.slideEnd(gp, 25)
            runCurrent()
            assertEquals(notice, model.state.value.notice)
            model.dismissNotice()
        }
        // Staged 25 against flash 0 makes gp unsaved, and refresh reads that in so save has a key
        // to write.
        board.staged[gp] = 25
        board.flash[gp] = Value.I16(0)
        model.refresh()
        runCurrent()
        board.answers["writeConfig" to gp] = WriteMismatch(Value.I16(25), Value.I16(7))
        model.save()
        runCurrent()
        assertEquals(TuneNotice.Mismatch(gp, 25, 7), model.state.value.notice)
        // With no attached board, slideEnd sets NotAttached without any runCurrent, before a job
        // could run.
        board.attachedBoard.value = null
        runCurrent()
        model.slideEnd(gp, 25)
        assertEquals(TuneNotice.NotAttached, model.state.value.notice)
    }
}
