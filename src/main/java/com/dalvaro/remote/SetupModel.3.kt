package com.dalvaro.remote

import com.ixlalin.protocol.config.Identified
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Scope
import com.dalvaro.remote.ble.IxlalinTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// This file shows part 3 of 8 of the SetupModel class. This part holds the
// machine-wide read, the identify and single-key read steps, and the motor
// and side/limit reads for a board.
//
// Members used here but declared in other parts (initialisers included):
//   MOTOR_ONE: Key, IMU_BUS: List<Key> (companion object)
//   private fun update(node: Int, f: (BoardSetup) -> BoardSetup)
//   private suspend fun readMachineKeys(mcs: List<Int>)
//   private fun next()
//   private fun record(node: Int, key: Key, result: ConfigReadResult)
class SetupModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
) : SetupActions {

    private var machineDue = false
    private val _state: MutableStateFlow<SetupState>
    private val op: Mutex

    companion object {
        val SIDE_ONE: Key
        val LIMIT_ONE: Key
    }

    /** Reads the machine keys of every motor controller on its own, when a
     * board is attached and no other operation holds the lock. */
    private fun readMachineApart() {
        // If no board is attached or another operation holds the lock, nothing runs and machineDue
        // keeps its value.
        if (_state.value.attached != null && op.tryLock()) {
            machineDue = false
            scope.launch {
                try {
                    readMachineKeys(_state.value.motorControllers)
                } finally {
                    op.unlock()
                    next()
                }
            }
            return
        }
    }

    private fun isMachine(key: Key): Boolean = Scope.of(key.fieldId) == Scope.MACHINE

    /** The nodes a key on [node] applies to: all joined motor controllers for
     * a machine-scope key, otherwise just [node]. */
    private fun fanOut(node: Int, key: Key): List<Int> {
        val value = _state.value
        val motorControllers = value.motorControllers
        // Fan-out happens only when [node] is itself a motor controller and machine keys are not
        // being read apart.
        if (isMachine(key) && !value.machineApart && motorControllers.contains(node)) {
            return motorControllers
        }
        return listOf(node)
    }

    private suspend fun identify(node: Int) {
        if (!_state.value.addresses.contains(node)) return
        // A null slot result means no answer, so identity stays unchanged.
        val r = awaitSlot { transport.identify(node) } ?: return
        if (r is Identified) {
            update(node) { it.copy(identity = r.identity) }
        }
    }

    private suspend fun readOne(node: Int, key: Key) {
        if (!_state.value.addresses.contains(node)) return
        val result = awaitSlot { transport.readConfig(key, node) }
        if (result != null) {
            record(node, key, result)
        }
    }

    /** Reads the motor key of [node]; a default answer means one motor, any
     * other answer two, after which the side and limit keys are read too. */
    private suspend fun readMotors(node: Int) {
        val board = node.takeIf { _state.value.addresses.contains(it) } ?: return
        val r = awaitSlot { transport.readConfig(MOTOR_ONE, board) }
        // A failed or non-value answer leaves motors unset.
        val value = r as? ReadValue ?: return
        if (value.isDefault) {
            update(node) { it.copy(motors = 1) }
            return
        }
        update(node) { it.copy(motors = 2) }
        // Each key is read on its own; one that fails is skipped and the other is still stored.
        for (key in listOf(SIDE_ONE, LIMIT_ONE)) {
            val v = awaitSlot { transport.readConfig(key, board) }
            (v as? ReadValue)?.let { read ->
                update(node) { b -> b.copy(values = b.values + (key to read.value)) }
            }
        }
    }

    /**
     * Unknown motor count counts as one, giving 0 until 1; two motors give indices 0 and 1.
     */
    private fun motorsOf(node: Int): IntRange = 0 until (_state.value.setupOf(node).motors ?: 1)
}
