package com.dalvaro.remote.model

import kotlin.math.abs
import kotlin.math.roundToInt

/** What the app can say about machine speed right now. */
sealed interface SpeedReading {
    /** Every board's wheel shaft read: their machine speed, averaged. */
    data class Kmh(val kmh: Double) : SpeedReading {
        /**
         * What to print without faking precision: one decimal while the speed
         * rounds to under 100 tenths ("3.6"); whole km/h from there up.
         */
        val shown: Shown
            get() {
                // The sign is kept here and dropped only when printed: 3.64 gives 36 tenths and
                // "3.6", while 9.96 gives 100 tenths and becomes Whole(10).
                val tenths = (kmh * TENTHS).roundToInt()
                return if (tenths == 0) Shown.Tenths(0.0) else if (abs(tenths) < WHOLE_FROM_TENTHS) {
                    Shown.Tenths(tenths / TENTHS)
                } else Shown.Whole(kmh.roundToInt())
            }
    }

    /** No speed: the calibration keys that were not read ([unread]) or are
     *  not set to a positive value ([unset]). */
    data class NoSpeed(val unread: List<String>, val unset: List<String>) : SpeedReading

    /** No boards heard. */
    data object Silent : SpeedReading

    /**
     * Tenths already holds the value rounded to one decimal. Whole rounds kmh itself, not the
     * tenths.
     */
    sealed interface Shown {
        /** Under 10 km/h: shown with one decimal. */
        data class Tenths(val kmh: Double) : Shown

        /** 10 km/h and up: shown as whole km/h. */
        data class Whole(val kmh: Int) : Shown
    }

    companion object {
        private const val TENTHS = 10.0
        /**
         * 100 tenths is 10 km/h, where display switches to whole numbers.
         */
        private const val WHOLE_FROM_TENTHS = 100

        /** Calibration key for the motor's pole pairs. */
        fun polePairs(motor: Int): String = "motors.$motor.pole_pairs"

        /** Calibration key for the motor's wheel diameter. */
        fun wheelDiameter(motor: Int): String = "motors.$motor.wheel_diameter_mm"

        /** Calibration key for the motor's wheel side. */
        fun side(motor: Int): String = "motors.$motor.side"

        /**
         * Motor 0's keys, e.g. "motors.0.pole_pairs".
         */
        val POLE_PAIRS: String = polePairs(0)

        val WHEEL_DIAMETER: String = wheelDiameter(0)

        val SIDE: String = side(0)
    }
}
