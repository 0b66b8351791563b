package com.dalvaro.remote.ble

/**
 * BLE-free targeting value for one connect attempt: a pinned address
 * or a device name.
 */
sealed interface BoardTarget {
    /**
     * Data classes, so targets with equal addresses or names compare equal.
     */
    data class Pinned(val address: String) : BoardTarget
    data class ByName(val name: String) : BoardTarget
}
