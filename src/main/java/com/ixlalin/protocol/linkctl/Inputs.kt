package com.ixlalin.protocol.linkctl

/**
 * The event/inputs report (0x12, [LEN] bytes).
 */
data class Inputs(
    /** [BUTTON_POWER]/[BUTTON_HORN]. */
    val buttons: Int,
    /** [RIDER_PRESENT]. */
    val rider: Int,
) {
    /** Whether the power button is being pressed. */
    fun powerRequest(): Boolean = buttons and BUTTON_POWER != 0

    /** Whether the horn is being pressed. */
    fun horn(): Boolean = buttons and BUTTON_HORN != 0

    /** Whether the rider-present bit is set. */
    fun riderPresent(): Boolean = rider and RIDER_PRESENT != 0

    /**
     * Only the low 8 bits of each field are sent.
     */
    fun encode(): ByteArray = byteArrayOf(buttons.toByte(), rider.toByte())

    companion object {
        const val LEN = 2
        const val BUTTON_POWER = 0x01
        const val BUTTON_HORN = 0x02
        // Shares 0x01 with BUTTON_POWER because it lives in its own byte.
        const val RIDER_PRESENT = 0x01

        fun decode(b: ByteArray): Inputs? {
            // Trailing bytes beyond LEN are ignored.
            if (b.size < LEN) return null
            return Inputs(rdU8(b, 0), rdU8(b, 1))
        }
    }
}
