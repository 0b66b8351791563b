/*
 * Exercises the pin, group, value and leader rules of Checks on hand-built maps of Key to Value.
 * Each test runs Checks.run for one Chip, or a single checker such as checkGroups, checkValues or
 * checkLeader. It compares the check and key of every refusal, in the order they come back.
 * Messages are checked only where their wording carries the rule, such as a missing member, a
 * limit floor or the conflicting addresses.
 */
package com.ixlalin.protocol.checks

import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChecksTest {
    /**
     * Keeps only check and key, so order and targets are compared while message wording is left
     * out.
     */
    private fun found(refusals: List<Refusal>) = refusals.map { it.check to it.key }

    @Test
    fun pinsMustBeBondedFreeOfSwdAndUsedOnce() {
        // Pin(2, 0) does not exist on this chip and Pin(0, 13) is an SWD pin. Both pads share (1,
        // 2), and only the second user, PAD_B, is reported.
        val state = mapOf(
            Fields.LED_GREEN.key() to Value.Pin(2, 0),
            Fields.LED_RED.key() to Value.Pin(0, 13),
            Fields.PAD_A.key() to Value.Pin(1, 2),
            Fields.PAD_B.key() to Value.Pin(1, 2),
        )
        assertEquals(
            listOf(
                Check.PIN_EXISTS to Fields.LED_GREEN.key(),
                Check.SWD to Fields.LED_RED.key(),
                Check.PIN_TWICE to Fields.PAD_B.key(),
            ),
            found(Checks.run(Chip.GD32F103C8, state, emptyList())),
        )
    }

    @Test
    fun groupsNeedAllTheirPinsAnInstanceTheChipHasAndItsRemap() {
        val state = mapOf(
            // The IMU is switched on with only its clock pin stored.
            Fields.IMU_MODEL.key() to Value.U8(1),
            Fields.IMU_SCL_PIN.key() to Value.PinAf(1, 10, 0),
            // USART 0 sits on B6/B7 only at remap 1.
            Fields.LINK_TX.key(0) to Value.PinAf(1, 6, 0),
            Fields.LINK_RX.key(0) to Value.PinAf(1, 7, 0),
            Key(Fields.LINK_USART.id, 0) to Value.U8(0),
            Key(Fields.LINK_REMAP.id, 0) to Value.U8(0),
            Fields.LINK_TX.key(1) to Value.PinAf(0, 2, 0),
            Fields.LINK_RX.key(1) to Value.PinAf(0, 3, 0),
            Key(Fields.LINK_USART.id, 1) to Value.U8(5),
        )
        // The IMU group is refused on its one stored pin, and USART 0's pins each fail the remap.
        // Link 1's instance 5 is refused on its USART key, not on its pins.
        val refusals = Checks.run(Chip.GD32F103C8, state, emptyList())
        assertEquals(
            listOf(
                Check.GROUP to Fields.IMU_SCL_PIN.key(),
                Check.REMAP to Fields.LINK_TX.key(0),
                Check.REMAP to Fields.LINK_RX.key(0),
                Check.INSTANCE to Key(Fields.LINK_USART.id, 1),
            ),
            found(refusals),
        )
        // The message names the stored key first, then the group member that is absent.
        assertEquals("imu.scl: the group is incomplete: imu.sda is not stored", refusals[0].msg)
        // Switched off, the same partial group passes.
        assertTrue(Checks.checkGroups(state + (Fields.IMU_MODEL.key() to Value.U8(0))).none { it.key == Fields.IMU_SCL_PIN.key() })
    }

    @Test
    fun motorPinsOnAChipWithoutRemap() {
        val state = buildMap {
            put(Fields.MOTOR_GATE_HI_A.key(0), Value.PinAf(0, 8, 0))
            put(Fields.MOTOR_GATE_HI_B.key(0), Value.PinAf(0, 9, 2))
            put(Fields.MOTOR_GATE_HI_C.key(0), Value.PinAf(0, 10, 2))
            // Low-side gates A, B and C take port 1 pins 13, 14 and 15, all with alternate
            // function 2.
            for ((i, f) in listOf(Fields.MOTOR_GATE_LO_A, Fields.MOTOR_GATE_LO_B, Fields.MOTOR_GATE_LO_C).withIndex()) {
                put(f.key(0), Value.PinAf(1, 13 + i, 2))
            }
            put(Fields.MOTOR_GATE_TIMER.key(0), Value.U8(0))
            put(Fields.MOTOR_GATE_REMAP.key(0), Value.U8(0))
            put(Fields.MOTOR_DEAD_TIME.key(0), Value.U8(10))
            put(Fields.MOTOR_PHASE_B.key(0), Value.PinAdc(0, 1, 1))
            put(Fields.MOTOR_PHASE_C.key(0), Value.PinAdc(0, 2, 2))
            put(Fields.MOTOR_DC_LINK_PIN.key(0), Value.PinAdc(0, 3, 3))
        }
        // Only the HI_A form, marked afGiven false, yields AF_FORM; the LED_RED form names a key
        // this state lacks and adds nothing.
        val forms = listOf(PinForm(Fields.MOTOR_GATE_HI_A.key(0), afGiven = false), PinForm(Fields.LED_RED.key(), false))
        // HI_A also fails AF with 0 where B and C use 2, and dead time 10 is refused. The phase
        // pair is reported on C, DC-link protection on this chip, and the remap key for the chip,
        // though its value is 0.
        assertEquals(
            listOf(
                Check.AF_FORM to Fields.MOTOR_GATE_HI_A.key(0),
                Check.AF to Fields.MOTOR_GATE_HI_A.key(0),
                Check.DEAD_TIME to Fields.MOTOR_DEAD_TIME.key(0),
                Check.PHASE_PAIR to Fields.MOTOR_PHASE_C.key(0),
                Check.PROTECT_CHIP to Fields.MOTOR_DC_LINK_PIN.key(0),
                Check.REMAP_CHIP to Fields.MOTOR_GATE_REMAP.key(0),
            ),
            found(Checks.run(Chip.GD32F130C8, state, forms)),
        )
    }

    @Test
    fun valuesKeepTheirRangesTheLimitFloorAndTheProtectionInputs() {
        val state = buildMap {
            // Motor 0's calibration of 900 is out of range, and its break input is enabled while
            // no protection input is stored. Motor 1's calibration and noise floor of 400 set a
            // floor its 1000 mA limit falls under.
            put(Fields.MOTOR_CURRENT_CAL.key(0), Value.U16(900))
            put(Fields.MOTOR_BREAK_ENABLE.key(0), Value.Bool(true))
            put(Fields.MOTOR_CURRENT_CAL.key(1), Value.U16(400))
            put(Fields.MOTOR_NOISE_FLOOR.key(1), Value.U16(400))
            put(Fields.MOTOR_CURRENT_LIMIT.key(1), Value.U32(1000))
            // Motor 1's gates on timer 7 without motor 0's.
            for ((f, pin) in listOf(
                Fields.MOTOR_GATE_HI_A to (2 to 6), Fields.MOTOR_GATE_HI_B to (2 to 7), Fields.MOTOR_GATE_HI_C to (2 to 8),
                Fields.MOTOR_GATE_LO_A to (0 to 7), Fields.MOTOR_GATE_LO_B to (1 to 0), Fields.MOTOR_GATE_LO_C to (1 to 1),
            )) put(f.key(1), Value.PinAf(pin.first, pin.second, 0))
            // The MOTOR_TIMER refusal lands on motor 1's HI_A key, the first gate put above.
            put(Fields.MOTOR_GATE_TIMER.key(1), Value.U8(7))
            put(Fields.MOTOR_DEAD_TIME.key(1), Value.U8(30))
        }
        val refusals = Checks.run(Chip.GD32F103RC, state, emptyList())
        assertEquals(
            listOf(
                Check.RANGE to Fields.MOTOR_CURRENT_CAL.key(0),
                Check.LIMIT_FLOOR to Fields.MOTOR_CURRENT_LIMIT.key(1),
                Check.PROTECT_INPUT to Fields.MOTOR_BREAK_ENABLE.key(0),
                Check.MOTOR_TIMER to Fields.MOTOR_GATE_HI_A.key(1),
            ),
            found(refusals),
        )
        // The floor message gives the least limit that passes, 1100 mA against the 1000 stored.
        assertTrue(refusals[1].msg, refusals[1].msg.endsWith("the lowest limit that passes is 1100 mA"))
        // A mirrored IMU frame is refused on its signs.
        assertEquals(
            listOf(Check.FRAME to Key(Fields.IMU_AXIS_SIGN.id, 0)),
            found(Checks.checkValues(mapOf(Key(Fields.IMU_AXIS_SIGN.id, 2) to Value.I32(-1)))),
        )
    }

    @Test
    fun aRigidBalanceMachineNeedsExactlyOneLeader() {
        // Builds one node's control fields with frame 1; mode defaults to 1, the mode the leader
        // rule applies to.
        fun board(leader: Int, mode: Int = 1) = mapOf(
            Fields.CONTROL_MODE.key() to Value.U8(mode),
            Fields.CONTROL_FRAME.key() to Value.U8(1),
            Fields.CONTROL_LEADER.key() to Value.U8(leader),
        )
        // Nodes are address and state pairs. Two leaders, or none, give a single LEADER refusal
        // whose message names the addresses in hex.
        val both = Checks.checkLeader(listOf(5 to board(1), 6 to board(1)))
        assertEquals(Check.LEADER, both?.check)
        assertTrue(both!!.msg, both.msg.endsWith("0x05 and 0x06 are both set"))
        assertTrue(Checks.checkLeader(listOf(5 to board(0), 6 to board(0)))!!.msg.endsWith("none is set"))
        // Exactly one leader passes, and under mode 0 the rule returns null even with no leader
        // set.
        assertNull(Checks.checkLeader(listOf(5 to board(1), 6 to board(0))))
        assertNull(Checks.checkLeader(listOf(5 to board(0, mode = 0), 6 to board(0, mode = 0))))
    }
}
