package com.dalvaro.remote.ble

/**
 * BLE-free selection rules: which scan candidate a [BoardTarget] names.
 */
object DeviceSelection {

    /**
     * A pinned target matches by address; a name target matches the candidate's
     * [ScanCandidate.displayName] against the trimmed name.
     */
    fun matches(c: ScanCandidate, t: BoardTarget): Boolean = when (t) {
        is BoardTarget.Pinned -> matchesAddress(c, t.address)
        is BoardTarget.ByName -> c.displayName != null && c.displayName == t.name.trim()
    }

    /** Addresses compare ignoring case, as the scan list marks its rows. */
    fun matchesAddress(c: ScanCandidate, address: String): Boolean =
        c.address.equals(address, ignoreCase = true)
}
