package com.dalvaro.remote.ble

/**
 * Merge for the live scan list. Re-sighting a device already in the list updates it, but a later
 * sighting that lacks a name or rssi keeps the value already learned for that address instead of
 * blanking it.
 */
object ScanList {
    fun merge(seen: List<ScanCandidate>, sighting: ScanCandidate): List<ScanCandidate> {
        val i = seen.indexOfFirst { DeviceSelection.matchesAddress(it, sighting.address) }
        if (i < 0) return seen + sighting
        val existing = seen[i]
        // Only null fields fall back to the existing values, so an empty but non-null name still
        // overwrites a learned one.
        val merged = sighting.copy(
            advertisedName = sighting.advertisedName ?: existing.advertisedName,
            cachedName = sighting.cachedName ?: existing.cachedName,
            rssi = sighting.rssi ?: existing.rssi,
        )
        // An unchanged candidate returns the same list reference.
        if (merged == existing) return seen
        // Replaces a copy rather than mutating, so callers holding the old list never see it
        // change.
        return seen.toMutableList().apply { this[i] = merged }
    }
}
