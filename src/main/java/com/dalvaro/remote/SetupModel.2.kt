package com.dalvaro.remote

import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SetupModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
) : SetupActions {
    private var rideFactsDue = false

    private val _state = MutableStateFlow(SetupState())

    private val op = Mutex()

    private fun readRideFacts() {
        // Returns early when nothing is attached or another operation holds the lock; the due flag
        // is cleared only after the lock is taken, so a skipped call leaves it set.
        if (_state.value.attached == null || !op.tryLock()) return
        rideFactsDue = false
        scope.launch {
            try {
                // Identify every node; only a node that reports a class
                // gets its name read.
                for (node in _state.value.addresses) {
                    identify(node)
                    // Reads the state again after identify, so this sees the class that identify
                    // just recorded.
                    if (_state.value.nodeAt(node)?.nodeClass != null) {
                        readOne(node, SetupFields.DEVICE_NAME.key)
                    }
                }
                val mcs = _state.value.motorControllers
                for (field in SetupFields.MOTOR_FACTS) readFact(mcs, field.key)
                // Runtime reads, each on every motor controller.
                for (node in mcs) readMotors(node)
                for (node in mcs) readCountsPerAmp(node)
                for (node in mcs) readWheelGeometry(node)
                for (node in mcs) readBoardStatus(node)
                // Machine keys are read per node only while the machine is apart.
                if (_state.value.machineApart) readMachineKeys(mcs)
                _state.update { it.copy(rideFactsDone = true) }
            } finally {
                // Unlocking in finally keeps a failed read from holding the lock, and happens
                // before next() so that next() can take the lock again.
                op.unlock()
                next()
            }
        }
    }

    /** Motor fact [key] read on every motor controller, or only on the first
     *  one for a machine key while the machine is not apart. */
    private suspend fun readFact(mcs: List<Int>, key: Key) {
        // For example, with controllers [3, 5] and the machine not apart, a machine key is read
        // only on 3.
        val nodes = if (isMachine(key) && !_state.value.machineApart) mcs.take(1) else mcs
        for (node in nodes) readOne(node, key)
    }

    /** Machine keys, read on every motor controller that is in the address
     *  list; stops at the first read that yields no result. */
    private suspend fun readMachineKeys(mcs: List<Int>) {
        for (key in MACHINE_KEYS) {
            for (node in mcs.filter { it in _state.value.addresses }) {
                // A missing result ends all machine-key reads, not just the current key.
                val r = awaitSlot { transport.readConfig(key, node) } ?: return
                if (r is ReadValue) {
                    // Marks the node synced only if this key has no pending local edit.
                    update(node) { current -> current.with(key, r.valueBytes)
                        .copy(synced = !current.dirty.contains(key)) }
                }
            }
        }
    }

}
