package com.dalvaro.remote.ble

import com.dalvaro.remote.standin.StandInWire
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.ConfigClient
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.l3.GUEST_FIRST
import com.ixlalin.protocol.store.Fields
import kotlinx.coroutines.async
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session over a link to the stand-in's bus (or to nothing), in virtual time. */
class L3SessionTest {
    /**
     * Shared by every session a test makes; the slot test resets it after attaching so only later
     * traffic counts.
     */
    private var written = 0

    /** A session whose writes reach [wire] (none answers when null). */
    private fun TestScope.session(wire: ((ByteArray) -> Unit)? = null): L3Session {
        lateinit var s: L3Session
        val board = StandInWire { s.receive(it) }
        s = L3Session(
            write = { written++; (wire ?: board::feed)(it) },
            onPacket = {},
            clock = { testScheduler.currentTime },
        )
        return s
    }

    @Test
    fun attachOutcomes() = runTest {
        val granted = session().attach()
        assertEquals(AttachOutcome.Attached(Attachment(GUEST_FIRST, 0x01)), granted)

        // A wire that swallows every write: nothing answers, so attach resends the hello until its
        // deadline.
        val silent = session(wire = {})
        assertEquals(AttachOutcome.Deadline, silent.attach())
        assertTrue("the hello is resent until the deadline", written > 3)

        // A wire that throws on each write ends as Unanswered rather than Deadline.
        val broken = session(wire = { error("no link") })
        assertEquals(AttachOutcome.Unanswered, broken.attach())
    }

    @Test
    fun walkAssignsTheChainThenFindsItAgain() = runTest {
        val s = session().apply { attach() }
        val first = s.rewalk(listOf(0x01)) as DiscoverOutcome.Found
        assertEquals(listOf(0x01, 0x02, 0x03), first.walk.boards)
        assertEquals(0x01, first.walk.entryAddr)
        assertEquals(GUEST_FIRST, first.walk.controllerAddr)
        // Assigned now: a rewalk from a motor controller finds the same boards without new addresses.
        val again = s.rewalk(listOf(0x03)) as DiscoverOutcome.Found
        assertEquals(setOf(0x01, 0x02, 0x03), again.walk.boards.toSet())
    }

    @Test
    fun aHeldSlotRefusesOtherRequestsAndTheWalkThenRetransmitsAndTimesOut() = runTest {
        val s = session().apply { attach() }
        val config = ConfigClient(s.exchange!!)
        written = 0
        // No board sits at 0x40: every copy goes unanswered.
        val waiting = async { config.read(Fields.DEVICE_NAME.key(), 0x40) }
        // Lets the read send its first copy and take the slot before the calls below.
        runCurrent()
        assertEquals(Busy, config.read(Fields.DEVICE_NAME.key(), 0x01))
        assertEquals(DiscoverOutcome.Failed, s.rewalk(listOf(0x01)))
        // Only that first copy went out: the Busy read and the refused rewalk wrote nothing.
        assertEquals("a busy request sends nothing", 1, written)
        assertEquals(TimedOut, waiting.await())
        // Three copies in all, the first plus two retransmits, each left unanswered.
        assertEquals(3, written)
        // Once the timed-out request gives up the slot, a read of a real board is answered again.
        assertTrue(config.read(Fields.DEVICE_NAME.key(), 0x01) is ReadValue)
    }
}
