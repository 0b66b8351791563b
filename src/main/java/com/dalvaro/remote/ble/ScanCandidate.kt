package com.dalvaro.remote.ble

/** A board seen while scanning, with its advertised and cached names and signal strength. */
data class ScanCandidate(
    val address: String,
    val advertisedName: String?,
    val cachedName: String?,
    val rssi: Int?,
) {
    /** A name worth showing, or null. */
    val displayName: String? get() = cleaned(advertisedName) ?: cleaned(cachedName)

    /**
     * Whitespace-only names count as absent, so a blank advertisedName falls back to cachedName.
     */
    private fun cleaned(n: String?): String? = n?.trim()?.takeIf { it.isNotEmpty() }
}
