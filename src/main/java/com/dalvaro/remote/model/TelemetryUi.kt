/*
 * Wraps the latest CyclicState for one board and derives display values from it: mode, flags,
 * fault causes, battery and attitude in real units, and per-motor shaft readings. Every getter
 * reads cyclic when it is called. With no state they give null, false, zero or an empty list.
 * merge swaps the state in whole.
 */
package com.dalvaro.remote.model

import com.ixlalin.protocol.linkctl.ChipTag
import com.ixlalin.protocol.linkctl.CyclicState

/** Everything the tiles render about one board. */
data class TelemetryUi(
    val cyclic: CyclicState? = null,
) {
    // --- control state ------------------------------------------------------

    val hasState: Boolean get() = cyclic != null

    val mode: BoardMode? get() = cyclic?.let { BoardMode.of(it.mode) }

    val riderPresent: Boolean get() = cyclic?.riderPresent() ?: false

    val faultCauses: List<FaultCause>
        get() {
            val fault = cyclic?.fault ?: 0
            // Includes each FaultCause whose bit is set, in declaration order. A fault word of 0
            // gives an empty list.
            return FaultCause.entries.filter { (it.bit and fault) != 0 }
        }

    /**
     * Only fault bits that match a FaultCause entry count here. Other set bits leave this false.
     */
    val anyFault: Boolean get() = faultCauses.isNotEmpty()

    val lockdown: Boolean get() = cyclic?.lockdown() ?: false

    val rearm: Boolean get() = cyclic?.rearm() ?: false

    val reboot: Boolean get() = cyclic?.reboot() ?: false

    // Fault bit 0x2000: the machine disagrees.
    val machineDisagrees: Boolean get() = ((cyclic?.fault ?: 0) and 0x2000) != 0

    val peerSilent: Boolean get() = cyclic?.peerSilent() ?: false

    // --- footer -------------------------------------------------------------

    /** null when the battery reads 0. */
    val batteryVolts: Float?
        get() = cyclic?.battery?.takeIf { it != 0 }?.let { it / CENTIVOLTS_PER_VOLT }

    /**
     * The raw value is in hundredths of a degree, so 1250 gives 12.5. With no state this is 0f
     * rather than null.
     */
    val pitchDegrees: Float get() = (cyclic?.pitch ?: 0) / CENTIDEGREES_PER_DEGREE

    val rollDegrees: Float get() = (cyclic?.roll ?: 0) / CENTIDEGREES_PER_DEGREE

    // --- per-shaft: motor 0 reads the cyclic frame and its obs trailer,
    // motor 1 its own block; null while nothing was decoded.

    val wheelRateQ12: Int? get() = cyclic?.wheelRate

    /**
     * Motor 0 reads the top-level fields. Any other number, 2 included, reads the motor1 block.
     */
    fun wheelRateOf(motor: Int): Int? =
        if (motor == 0) wheelRateQ12 else cyclic?.motor1?.wheelRate

    fun phaseMeanOf(motor: Int): Int? =
        if (motor == 0) phaseMeanCounts else cyclic?.motor1?.phaseMean

    fun dutyOnOf(motor: Int): Int? = if (motor == 0) dutyOn else cyclic?.motor1?.dutyOn

    val phasePeakCounts: Int? get() = cyclic?.obs?.phasePeak

    val phaseMeanCounts: Int? get() = cyclic?.obs?.phaseMean

    val dutyOn: Int? get() = cyclic?.obs?.dutyOn

    val bootTag: Int? get() = cyclic?.obs?.bootTag

    val odometerEdges: Long? get() = cyclic?.obs?.odometer

    val chip: ChipTag? get() = cyclic?.obs?.chip

    // --- merging ------------------------------------------------------------

    /** A fresh [CyclicState] replaces the previous one wholesale. */
    fun merge(state: CyclicState): TelemetryUi = copy(cyclic = state)

    companion object {
        // The battery is read in hundredths of a volt, so 1234 becomes 12.34 V.
        private const val CENTIVOLTS_PER_VOLT = 100f
        private const val CENTIDEGREES_PER_DEGREE = 100f
    }
}
