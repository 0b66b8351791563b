package com.dalvaro.remote.ble

/**
 * Shared tunables for the link: the send cadence and the inputs flush policy,
 * kept apart from [LinkSettings]' device-selection persistence.
 */
object LinkConfig {
    /** Target interval between outbound ticks. 50 ms = 20 Hz. */
    const val SEND_INTERVAL_MS: Long = 50

    /** Consecutive unchanged ticks sharing one inputs frame+seq before refreshing it. */
    const val INPUTS_CHANGE_REPEATS: Int = 3

    /**
     * Minimum interval, in ticks, between inputs emissions even when nothing changed,
     * so the board keeps hearing from the remote while idle without spamming.
     *
     * 10 ticks at [SEND_INTERVAL_MS]=50 ms = 500 ms per refresh.
     */
    const val INPUTS_KEEPALIVE_TICKS: Int = 10

    /** Name compared against BLE advertisements while scanning. */
    const val DEFAULT_DEVICE_NAME: String = "Ixlalin"
}
