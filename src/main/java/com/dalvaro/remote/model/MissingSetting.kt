package com.dalvaro.remote.model

/**
 * A setting or reading that is still missing.
 *
 * Each carries the [SetupField] it lives behind, or null when there is nothing the user can type the fix into.
 */
enum class MissingSetting(val row: SetupField?) {
    /** The wheel diameter or the pole pairs are not set. */
    WHEEL_SIZE(SetupFields.MOTOR_METHOD),

    /** The wheel size has not been read from the board yet. */
    WHEEL_READING(null),

    /** The pack's cell count is not set. */
    CELLS(SetupFields.PACK_CELLS),

    /** The battery chemistry has not been read yet. */
    CHEMISTRY_READING(null),

    /** The battery chemistry is unknown; the Battery chemistry row sets it. */
    CHEMISTRY_UNKNOWN(SetupFields.BATTERY_CHEMISTRY),

    /** The motor current is unscaled although the board's counts per amp are known. */
    CURRENT_CAL(null),

    /** The motor current is unscaled and the board's counts per amp are not known. */
    CURRENT_CAL_READING(null),
}
