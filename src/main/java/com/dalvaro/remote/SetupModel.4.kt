package com.dalvaro.remote

import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.StatusEntries
import com.ixlalin.protocol.store.Fields
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.asLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// This file shows part 4 of 8 of the SetupModel class. It holds the suspending reads of motor current
// calibration, wheel geometry and board status, along with the visibility and refresh handling.
// Members used here but declared in other parts:
//   private fun update(node: Int, f: (BoardSetup) -> BoardSetup)
//   private fun readRideFacts()
//   private fun readMachineApart()
//   private fun motorsOf(node: Int): IntRange
//   fun refresh()
class SetupModel(
    private val transport: IxlalinTransport,
) : SetupActions {

    private var machineDue = false
    private var rideFactsDue = false
    private var visible = false
    private val _state = MutableStateFlow(SetupState())
    val state: StateFlow<SetupState> = _state
    private val loaded = mutableSetOf<Int>()

    override fun onShown() {
        visible = true
        maybeRefresh()
    }

    override fun onHidden() {
        // Work already running is not cancelled; only later refreshes stop.
        visible = false
    }

    /** Reads the current calibration of each motor of the node; stops at the first missing reply. */
    private suspend fun readCountsPerAmp(node: Int) {
        // Reads are sent only to nodes in the current address list; any other node returns without
        // a request.
        if (node !in _state.value.addresses) return
        for (motor in motorsOf(node)) {
            // A null slot result ends the whole pass, so later motors keep their earlier values. A
            // reply that is not a ReadValue only skips this motor.
            val reply = awaitSlot {
                transport.readConfig(Fields.MOTOR_CURRENT_CAL.key(motor), node)
            } ?: return
            // A value that asLong cannot read clears countsPerAmp to null rather than keeping the
            // old number.
            if (reply is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(countsPerAmp = reply.value.asLong()?.toInt()) }
            }
        }
    }

    /** Reads pole pairs and wheel diameter for each motor of the node. */
    private suspend fun readWheelGeometry(node: Int) {
        if (node !in _state.value.addresses) return
        for (motor in motorsOf(node)) {
            // Unlike the calibration pass, a missing reply never stops the loop, so the diameter
            // is still read.
            val poles = awaitSlot {
                transport.readConfig(Fields.MOTOR_POLE_PAIRS.key(motor), node)
            }
            if (poles is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(polePairs = poles.value.asLong()?.toInt()) }
            }
            val diameter = awaitSlot {
                transport.readConfig(Fields.WHEEL_DIAMETER_MM.key(motor), node)
            }
            if (diameter is ReadValue) update(node) { b ->
                b.withFacts(motor) { f -> f.copy(wheelDiameterMm = diameter.value.asLong()?.toInt()) }
            }
        }
    }

    /** Reads the board's status entries into its setup. */
    private suspend fun readBoardStatus(node: Int) {
        if (node !in _state.value.addresses) return
        // Any reply other than StatusEntries leaves the previous status untouched.
        when (val reply = awaitSlot { transport.readStatus(node) }) {
            is StatusEntries -> update(node) { b -> b.copy(status = reply.entries) }
            else -> return
        }
    }

    // ── dispatch ──────────────────────────────────────────────────────────────────────────────

    /** Runs any pending ride-facts or machine-apart pass, else refreshes the board. */
    private fun next() {
        // Only one pass starts per call, and ride facts always go before machine-apart. The
        // refresh runs only when neither is due.
        if (rideFactsDue) { readRideFacts(); return }
        if (machineDue) { readMachineApart(); return }
        if (visible) maybeRefresh()
    }

    // ── actions ───────────────────────────────────────────────────────────────────────────────

    override fun selectTarget(address: Int) {
        // An unknown address is ignored, and the error is kept.
        val node = _state.value.nodeAt(address) ?: return
        _state.update { s ->
            s.copy(target = address, motor = if (node.isMotorController) address else s.motor, error = null)
        }
        maybeRefresh()
    }

    fun selectMotor(address: Int) {
        val node = _state.value.nodeAt(address)
        if (node != null && node.isMotorController) {
            // a motor page implies its bearer: follow the target unless you deliberately drove
            // elsewhere from a non-bearer.
            _state.update { s ->
                s.copy(
                    motor = address,
                    target = if (s.target in s.motorControllers) address else s.target,
                )
            }
            maybeRefresh()
        }
    }

    /** Refreshes the selected board while shown, unless it is already loaded. */
    private fun maybeRefresh() {
        val board = _state.value.board ?: return
        // A board already in loaded is not read again while shown, and nothing is read while
        // hidden.
        if (visible && board !in loaded) refresh()
    }

}
