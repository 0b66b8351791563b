package com.dalvaro.remote.ble

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The persisted selection state: the scan filter used before a device is chosen (the board
 * name), the pin naming the chosen board (address + display label), and whether the gamepad's
 * second stick steers. Backed by [SharedPreferences] and exposed as [StateFlow]s
 * so the UI reacts to changes; [target] resolves what the scanner should connect to.
 *
 * Survives process death by reading the stored values synchronously at construction.
 * [selectBoard] pins a specific device; [setDeviceName] opens the name scan again. The two
 * are mutually exclusive: whichever is set is the active target.
 */
class LinkSettings(private val prefs: SharedPreferences) {

    /** Convenience constructor using the app-wide `ixlalin_link` preferences file. */
    constructor(context: Context) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
    )

    /**
     * A blank stored name falls back to DEFAULT_DEVICE_NAME, so deviceName never holds a blank
     * string.
     */
    private val _deviceName = MutableStateFlow(
        prefs.getString(KEY_DEVICE_NAME, null)?.takeIf { it.isNotBlank() }
            ?: LinkConfig.DEFAULT_DEVICE_NAME,
    )

    /** The advertised name to scan for when no device is pinned. */
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    /**
     * Restores any pinned board at construction, so a pin survives process death.
     */
    private val _selectedBoard = MutableStateFlow(storedSelection())

    /** The pinned board, or null when scanning resolves by [deviceName]. */
    val selectedBoard: StateFlow<SelectedBoard?> = _selectedBoard.asStateFlow()

    private val _turnAxis = MutableStateFlow(prefs.getBoolean(KEY_TURN_AXIS, false))

    /** Whether the gamepad's second stick steers. */
    val turnAxis: StateFlow<Boolean> = _turnAxis.asStateFlow()

    /** Persist a new advertised name and clear any pinned board, so the scan targets it. */
    fun setDeviceName(name: String) {
        val trimmed = name.trim()
        // A name equal to the current one after trimming returns early and keeps any pin; "
        // Ixlalin " while "Ixlalin" is current leaves the selection intact.
        if (trimmed.isEmpty() || trimmed == _deviceName.value) return
        // The name and the cleared pin go in one edit, so storage never pairs a new name with an
        // old pin.
        prefs.edit()
            .putString(KEY_DEVICE_NAME, trimmed)
            .remove(KEY_SELECTED_ADDRESS)
            .remove(KEY_SELECTED_NAME)
            .apply()
        _deviceName.value = trimmed
        _selectedBoard.value = null
    }

    /** Persist the stick layout (see [turnAxis]); a no-op when unchanged. */
    fun setTurnAxis(on: Boolean) {
        if (on == _turnAxis.value) return
        prefs.edit().putBoolean(KEY_TURN_AXIS, on).apply()
        _turnAxis.value = on
    }

    /**
     * Pin the board at [address] (labelled [name] for display) and stop the name scan from
     * targeting. Re-selecting the same board is a no-op so a re-tap doesn't rewrite prefs.
     */
    fun selectBoard(address: String, name: String?) {
        val clean = address.trim()
        if (clean.isBlank()) return
        // A blank label becomes null; "  " is stored as no label.
        val board = SelectedBoard(clean, name?.trim()?.ifEmpty { null })
        if (board == _selectedBoard.value) return
        // A null label is written as a removal, so an older label does not linger.
        prefs.edit()
            .putString(KEY_SELECTED_ADDRESS, board.address)
            .putString(KEY_SELECTED_NAME, board.name)
            .apply()
        _selectedBoard.value = board
    }

    /** Reduce the current state to the connect intent. */
    fun target(): BoardTarget =
        _selectedBoard.value?.let { BoardTarget.Pinned(it.address) } ?: BoardTarget.ByName(_deviceName.value)

    /**
     * The address alone decides whether a pin exists; the label may be absent.
     */
    private fun storedSelection(): SelectedBoard? =
        prefs.getString(KEY_SELECTED_ADDRESS, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { SelectedBoard(it, prefs.getString(KEY_SELECTED_NAME, null)) }

    private companion object {
        const val PREFS_NAME = "ixlalin_link"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_SELECTED_ADDRESS = "selected_address"
        const val KEY_SELECTED_NAME = "selected_name"
        const val KEY_TURN_AXIS = "turn_axis"
    }
}
