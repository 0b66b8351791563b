package com.dalvaro.remote.model

import androidx.annotation.StringRes
import com.dalvaro.remote.R

/**
 * One lamp: its mask bit, its label, and the strings that explain it.
 *
 * [label] is the lamp's short name as shown on the screen.
 */
enum class FaultLamp(
    val bit: Int,
    val label: String,
    @StringRes val title: Int,
    @StringRes val whenShows: Int,
    @StringRes val blocks: Int,
    @StringRes val fix: Int,
) {
    LINK(
        1,
        "LINK",
        R.string.lamp_link_title,
        R.string.lamp_link_when,
        R.string.lamp_link_blocks,
        R.string.lamp_link_fix,
    ),
    TILT(
        2,
        "TILT",
        R.string.lamp_tilt_title,
        R.string.lamp_tilt_when,
        R.string.lamp_tilt_blocks,
        R.string.lamp_tilt_fix,
    ),
    IMU(
        4,
        "IMU",
        R.string.lamp_imu_title,
        R.string.lamp_imu_when,
        R.string.lamp_imu_blocks,
        R.string.lamp_imu_fix,
    ),
    LATCH(
        16,
        "LATCH",
        R.string.lamp_latch_title,
        R.string.lamp_latch_when,
        R.string.lamp_latch_blocks,
        R.string.lamp_latch_fix,
    ),
    LATCH_2(
        32,
        "LATCH 2",
        R.string.lamp_latch2_title,
        R.string.lamp_latch2_when,
        R.string.lamp_latch2_blocks,
        R.string.lamp_latch2_fix,
    ),
    HALL(
        0x100,
        "HALL",
        R.string.lamp_hall_title,
        R.string.lamp_hall_when,
        R.string.lamp_hall_blocks,
        R.string.lamp_hall_fix,
    ),
    CAL(
        0x200,
        "CAL",
        R.string.lamp_cal_title,
        R.string.lamp_cal_when,
        R.string.lamp_cal_blocks,
        R.string.lamp_cal_fix,
    ),
    PERIOD(
        0x400,
        "PERIOD",
        R.string.lamp_period_title,
        R.string.lamp_period_when,
        R.string.lamp_period_blocks,
        R.string.lamp_period_fix,
    ),
    ARM(
        0x800,
        "ARM",
        R.string.lamp_arm_title,
        R.string.lamp_arm_when,
        R.string.lamp_arm_blocks,
        R.string.lamp_arm_fix,
    ),
    /**
     * Listed ahead of CONFIG despite the higher bit, so entries and lit() give MACHINE before
     * CONFIG.
     */
    MACHINE(
        0x2000,
        "MACHINE",
        R.string.lamp_machine_title,
        R.string.lamp_machine_when,
        R.string.lamp_machine_blocks,
        R.string.lamp_machine_fix,
    ),
    CONFIG(
        0x1000,
        "CONFIG",
        R.string.lamp_config_title,
        R.string.lamp_config_when,
        R.string.lamp_config_blocks,
        R.string.lamp_config_fix,
    ),
    /**
     * code is F plus the bit's position: LINK gives F0, LATCH F4, CONFIG F12, MACHINE F13. held is
     * true for LATCH and LATCH_2 only, and blocksArm for every lamp but CONFIG.
     */
    ;

    /** The code as the rider sees it: `F` followed by the bit's position. */
    val code: String
        get() = "F${bit.countTrailingZeroBits()}"

    /** In the latch group. */
    val held: Boolean
        get() = bit and LATCH_BITS != 0

    /** Whether the lamp blocks arming. */
    val blocksArm: Boolean
        get() = bit and REFUSING_BITS != 0

    /**
     * The title to show. For [MACHINE] with peers, it tells whether every peer was silent or some
     * peer differs.
     */
    fun titleFor(peerSilent: List<Boolean>): Int =
        if (this != MACHINE || peerSilent.isEmpty()) {
            // Every lamp but MACHINE, and MACHINE with an empty peer list, keeps its plain title.
            title
        } else if (peerSilent.all { it }) {
            // Only when every peer was silent; a single heard peer gives the differ title instead.
            R.string.lamp_machine_silent_title
        } else {
            R.string.lamp_machine_differ_title
        }

    /**
     * LAMP_BITS is the OR of every entry's bit, and REFUSING_BITS is that without CONFIG's 0x1000.
     * Keep both in step with the entries when a bit changes.
     */
    companion object {
        /** Every lamp's bit, combined. */
        const val LAMP_BITS = 0x3F37

        /** The latch group. */
        const val LATCH_BITS = 0x30

        /** The lamps that make arming refuse. */
        const val REFUSING_BITS = 0x2F37

        /**
         * Matches one whole lamp bit; a mask with several bits set, or 0, gives null.
         */
        fun of(bit: Int): FaultLamp? = entries.firstOrNull { it.bit == bit }

        /** The lit lamps of a mask, in index order. */
        fun lit(word: Int): List<FaultLamp> = entries.filter { it.bit and word != 0 }
    }
}
