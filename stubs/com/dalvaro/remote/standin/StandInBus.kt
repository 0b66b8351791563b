/*
 * STAND-IN, not part of the app: what the boards behind the stand-in's BLE link (StandInBoard.kt)
 * answer. One bridge board (class 2) at address 1, with two motor controllers (class 1) behind it
 * in a chain, unaddressed until the walk assigns them. It grants the attach, answers the walk,
 * Identify, StatusRead, config reads, writes and unstores from a store per board (defaults from
 * store.Fields), tune reads and writes from a staged set per board, takes inputs and drive
 * commands, and sends each motor controller's cyclic state computed from its state.
 */
package com.dalvaro.remote.standin

import com.dalvaro.remote.model.asLong
import com.ixlalin.protocol.l3.BROADCAST
import com.ixlalin.protocol.l3.ConfigRead
import com.ixlalin.protocol.l3.ConfigResp
import com.ixlalin.protocol.l3.ConfigWrite
import com.ixlalin.protocol.l3.GUEST_FIRST
import com.ixlalin.protocol.l3.Identity
import com.ixlalin.protocol.l3.NO_ADDRESS
import com.ixlalin.protocol.l3.Opcode
import com.ixlalin.protocol.l3.Pdu
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.l3.WalkBodies
import com.ixlalin.protocol.l3.isBoard
import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.linkctl.CyclicObs
import com.ixlalin.protocol.linkctl.CyclicState
import com.ixlalin.protocol.linkctl.DriveCmd
import com.ixlalin.protocol.linkctl.DriveKind
import com.ixlalin.protocol.linkctl.Inputs
import com.ixlalin.protocol.linkctl.OP_CYCLIC_STATE
import com.ixlalin.protocol.linkctl.OP_DRIVE_CMD
import com.ixlalin.protocol.linkctl.OP_INPUTS
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import kotlin.math.abs

class StandInBus(private val emit: (Pdu) -> Unit) {
    class Board(var addr: Int?, val nodeClass: Int, val mcu: Int, serial: Int) {
        val uid = ByteArray(Identity.UID_LEN) { (serial * 16 + it).toByte() }
        val store = mutableMapOf<Key, Value>()
        val staged = mutableMapOf<Key, Int>()

        /** Ports in order: kind and the board on the far side (null: nothing, or the guest). */
        val ports = mutableListOf<Pair<Int, Board?>>()

        var armed = false
        var rider = false
        var demand = 0
        var edgesPerS = 0
        var odometer = 0L
        var horn = false

        /** The fault word this board reports; tests set it. */
        var fault = 0

        /** The boot tag its cyclic state carries; a test changes it to restart the board. */
        var bootTag = BOOT_TAG

        /** The raw lean before the level trim, in hundredths of a degree. */
        var pitch = LEAN_PITCH

        /** Entries the store holds at most; a new key beyond that is refused NO_SPACE. */
        var capacity = 256
    }

    val bridge = Board(BRIDGE_ADDR, Walk.CLASS_BRIDGE, Walk.MCU_ESP32C3, 1)
    val motorA = Board(null, Walk.CLASS_MOTOR, Walk.MCU_F1X0, 2)
    val motorB = Board(null, Walk.CLASS_MOTOR, Walk.MCU_F1X0, 3)
    val boards = listOf(bridge, motorA, motorB)

    /** The attached guest's address, or null. */
    var guest: Int? = null
        private set

    init {
        bridge.ports += Walk.PORT_BLE to null
        bridge.ports += Walk.PORT_UART to motorA
        motorA.ports += Walk.PORT_UART to bridge
        motorA.ports += Walk.PORT_UART to motorB
        motorB.ports += Walk.PORT_UART to motorA
        motorB.ports += Walk.PORT_SWD to null
    }

    /** The guest left the link. */
    fun detach() {
        guest = null
        boards.forEach { it.armed = false; it.demand = 0 }
    }

    fun onPdu(p: Pdu) {
        if (p.known() == Opcode.NodeHello && p.dst == BROADCAST) return hello(p)
        if (p.known() == Opcode.AssignAck && p.dst == BRIDGE_ADDR) return
        val targets = if (p.dst == BROADCAST) boards.filter { it.addr != null } else boards.filter { it.addr == p.dst }
        for (b in targets) {
            val answer = answer(b, p) ?: continue
            emit(Pdu(answer.first, b.addr!!, p.src, answer.second))
        }
    }

    private fun hello(p: Pdu) {
        val hello = WalkBodies.hello(p.payload) ?: return
        if (hello.ver != Walk.PROTO_VER || hello.kind != Walk.KIND_CONTROLLER) return
        guest = GUEST_FIRST
        emit(Pdu.of(Opcode.Assign, BRIDGE_ADDR, NO_ADDRESS, WalkBodies.Assign(Walk.EGRESS_SELF, GUEST_FIRST).encode()))
    }

    /** The opcode and body a board answers with, or null for no answer. */
    private fun answer(b: Board, p: Pdu): Pair<Int, ByteArray>? = when (p.opcode) {
        Opcode.ProbePorts.value -> Opcode.Ports.value to WalkBodies.encodePorts(portsOf(b))
        Opcode.Assign.value -> Opcode.AssignAck.value to assign(b, p.payload).encode()
        Opcode.Identify.value ->
            Opcode.Identity.value to Identity(b.nodeClass, b.mcu, FW_VER, b.uid).encode()
        Opcode.StatusRead.value -> Opcode.Status.value to ByteArray(0)
        OP_INPUTS -> Inputs.decode(p.payload)?.let { b.armed = it.powerRequest(); b.rider = it.riderPresent(); b.horn = it.horn(); null }
        OP_DRIVE_CMD -> DriveCmd.decode(p.payload)?.let {
            b.demand = if (it.kind == DriveKind.Throttle && b.armed) it.value else 0
            null
        }
        else -> config(b, p)
    }

    private fun portsOf(b: Board): List<WalkBodies.Port> = b.ports.map { (kind, far) ->
        when {
            kind == Walk.PORT_BLE -> guest?.let { WalkBodies.Port(kind, Walk.NB_ASSIGNED, it) }
                ?: WalkBodies.Port(kind, Walk.NB_EMPTY, 0)
            far == null -> WalkBodies.Port(kind, Walk.NB_EMPTY, 0)
            else -> far.addr?.let { WalkBodies.Port(kind, Walk.NB_ASSIGNED, it) } ?: WalkBodies.Port(kind, Walk.NB_UNASSIGNED, 0)
        }
    }

    private fun assign(b: Board, body: ByteArray): WalkBodies.AssignAck {
        val a = WalkBodies.assign(body) ?: return WalkBodies.AssignAck(Walk.STATUS_ERR, 0)
        val far = b.ports.getOrNull(a.egress)?.second
        val free = isBoard(a.addr) && boards.none { it.addr == a.addr }
        if (far == null || far.addr != null || !free) return WalkBodies.AssignAck(Walk.STATUS_ERR, a.addr)
        far.addr = a.addr
        return WalkBodies.AssignAck(Walk.STATUS_OK, a.addr)
    }

    /** Config and tune traffic; every answer is a ConfigResp. */
    private fun config(b: Board, p: Pdu): Pair<Int, ByteArray>? {
        val resp = when (p.opcode) {
            Opcode.ConfigRead.value -> ConfigRead.decode(p.payload)?.key?.let { read(b, it) }
            Opcode.ConfigWrite.value -> ConfigWrite.decode(p.payload)?.let { write(b, it) }
            Walk.OP_TUNE_READ -> ConfigRead.decode(p.payload)?.key?.let { key ->
                if (!isTune(key)) ConfigResp.of(key, Walk.CFG_UNKNOWN_KEY, null)
                else ConfigResp.of(key, Walk.CFG_OK, Value.I16(b.staged[key] ?: intAt(b, key)))
            }
            Walk.OP_TUNE_WRITE -> ConfigWrite.decode(p.payload)?.let { w ->
                val v = w.value as? Value.I16
                if (!isTune(w.key) || v == null || !inRange(b, w.key, v.v)) ConfigResp.of(w.key, Walk.CFG_BAD, null)
                else ConfigResp.of(w.key, Walk.CFG_OK, v).also { b.staged[w.key] = v.v }
            }
            else -> null
        } ?: return null
        return Opcode.ConfigResp.value to resp.encode()
    }

    private fun read(b: Board, key: Key): ConfigResp {
        val default = defaultAt(key) ?: return ConfigResp.of(key, Walk.CFG_UNKNOWN_KEY, null)
        if (key.fieldId == Fields.MOTOR_ODOMETER.id) return ConfigResp.of(key, Walk.CFG_OK, Value.U32(b.odometer))
        return b.store[key]?.let { ConfigResp.of(key, Walk.CFG_OK, it) } ?: ConfigResp.of(key, Walk.CFG_DEFAULT, default)
    }

    /**
     * A write stores its value; an unstore (no value) erases it and echoes the default. An armed
     * board refuses both.
     */
    private fun write(b: Board, w: ConfigWrite): ConfigResp {
        val default = defaultAt(w.key) ?: return ConfigResp.of(w.key, Walk.CFG_UNKNOWN_KEY, null)
        if (b.armed) return ConfigResp.of(w.key, Walk.CFG_ARMED, null)
        val value = w.value ?: return ConfigResp.of(w.key, Walk.CFG_OK, default).also { b.store -= w.key }
        if (value.kind() != default.kind()) return ConfigResp.of(w.key, Walk.CFG_TYPE_MISMATCH, null)
        if (w.key !in b.store && b.store.size >= b.capacity) return ConfigResp.of(w.key, Walk.CFG_NO_SPACE, null)
        b.store[w.key] = value
        return ConfigResp.of(w.key, Walk.CFG_OK, value)
    }

    private fun isTune(key: Key): Boolean =
        key.fieldId == Gains.CONTROL_SF_GAINS && key.index < Gains.COUNT ||
            key.fieldId == Gains.CONTROL_REFERENCE && key.index < Gains.REFERENCE_DEFAULT.size

    /** The board's own limits on a staged value: a gain up to its stored maximum, a reference within its range. */
    private fun inRange(b: Board, key: Key, v: Int): Boolean =
        if (key.fieldId == Gains.CONTROL_REFERENCE) Gains.referenceInRange(key.index, v)
        else Gains.inRange(key.index, v, intAt(b, Gains.key(Fields.CONTROL_GAIN_MAX.id, key.index)))

    private fun defaultAt(key: Key): Value? =
        Fields.ALL[key.fieldId]?.default ?: Fields.INDEXED[key.fieldId]?.defaults?.getOrNull(key.index)

    /** The number a board holds at [key]: its own value, else the field's default. */
    private fun intAt(b: Board, key: Key): Int = (b.store[key] ?: defaultAt(key))?.asLong()?.toInt() ?: 0

    /** One cyclic period: every addressed motor controller moves and reports. */
    fun step() {
        val to = guest ?: return
        for (b in boards) {
            val addr = b.addr ?: continue
            if (b.nodeClass != Walk.CLASS_MOTOR) continue
            val target = b.demand.toLong() * MAX_EDGES_PER_S / DriveCmd.FULL_SCALE
            b.edgesPerS += ((target - b.edgesPerS) / 2).toInt()
            b.odometer += abs(b.edgesPerS.toLong()) * CYCLIC_MS / 1000
            emit(Pdu(OP_CYCLIC_STATE, addr, to, cyclic(b).encode()))
        }
    }

    private fun cyclic(b: Board): CyclicState {
        val cells = intAt(b, Fields.BOARD_BATTERY_CELLS.key()).takeIf { it > 0 } ?: DEFAULT_CELLS
        val slope = intAt(b, Fields.BOARD_BATTERY_CAL.at(0).key(0))
        val offset = intAt(b, Fields.BOARD_BATTERY_CAL.at(1).key(1))
        val duty = (abs(b.demand).toLong() * CyclicObs.DUTY_FULL / DriveCmd.FULL_SCALE).toInt()
        val wheelRate = (b.edgesPerS.toLong() * Q12 / WINDOWS_PER_S).toInt()
        return CyclicState(
            pitch = b.pitch - intAt(b, Fields.ATTITUDE_LEVEL_TRIM.at(0).key(0)),
            roll = LEAN_ROLL - intAt(b, Fields.ATTITUDE_LEVEL_TRIM.at(1).key(1)),
            wheelSpeed = b.edgesPerS,
            battery = cells * CELL_CENTIVOLTS * slope / 1000 + offset,
            mode = if (b.armed) MODE_RUN else MODE_READY,
            fault = b.fault,
            flags = (if (b.rider) CyclicState.FLAG_RIDER else 0) or
                (if (intAt(b, Fields.CONTROL_LEADER.key()) == 1) CyclicState.FLAG_LEADER else 0),
            peerDemand = b.demand,
            wheelPos = (b.odometer and 0x7FFF).toInt(),
            obs = CyclicObs(duty / 4, duty / 8, duty, b.bootTag, ChipTag.F130C8, b.odometer),
            wheelRate = wheelRate,
            machine = 0,
        )
    }

    companion object {
        const val BRIDGE_ADDR = 0x01
        const val CYCLIC_MS = 100L
        const val FW_VER = 0x0102
        const val MAX_EDGES_PER_S = 900L
        const val Q12 = 4096L
        const val WINDOWS_PER_S = 50L
        const val DEFAULT_CELLS = 10
        const val CELL_CENTIVOLTS = 380
        const val LEAN_PITCH = 150
        const val LEAN_ROLL = -40
        const val MODE_READY = 2
        const val MODE_RUN = 3
        const val BOOT_TAG = 7
    }
}
