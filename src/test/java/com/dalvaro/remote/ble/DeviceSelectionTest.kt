/*
 * Checks DeviceSelection.matches for two kinds of target. A pinned address matches regardless of
 * letter case. A name matches after both names are trimmed, and a blank advertised name gives way
 * to the cached one. Every candidate shares one fixed address, so only the pin and the names vary.
 */
package com.dalvaro.remote.ble

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceSelectionTest {
    private fun seen(advertised: String?, cached: String?) = ScanCandidate("AA:BB:CC:DD:EE:01", advertised, cached, -60)

    @Test
    fun aPinMatchesTheAddressInAnyCase() {
        assertTrue(DeviceSelection.matches(seen(null, null), BoardTarget.Pinned("aa:bb:cc:dd:ee:01")))
        assertFalse(DeviceSelection.matches(seen("Ixlalin", null), BoardTarget.Pinned("AA:BB:CC:DD:EE:02")))
    }

    @Test
    fun aNameMatchesTheShownNameTrimmed() {
        assertTrue(DeviceSelection.matches(seen(" Ixlalin ", null), BoardTarget.ByName(" Ixlalin")))
        // A blank advertised name gives way to the cached one.
        assertTrue(DeviceSelection.matches(seen("  ", "Ixlalin"), BoardTarget.ByName("Ixlalin")))
        // With neither name present, a name target has nothing to match.
        assertFalse(DeviceSelection.matches(seen(null, null), BoardTarget.ByName("Ixlalin")))
    }
}
