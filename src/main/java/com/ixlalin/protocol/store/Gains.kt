package com.ixlalin.protocol.store

/** Gain tuning: indices, field ids, defaults, ceilings, and range checks. */
object Gains {
    const val GP = 0
    const val GR = 1
    const val GX = 2
    const val GV = 3
    const val COUNT = 4

    const val MIN = 0
    const val SPEED_MAX = 0
    const val SPEED_SLEW = 1

    const val CONTROL_SF_GAINS = 0x27
    const val CONTROL_REFERENCE = 0x29

    /** The per-gain ceiling defaults, order gp, gr, gx, gv. */
    val DEFAULT_MAX = listOf(20_000, 20_000, 2_000, 10_000)

    /** The per-gain step caps and the time bound of a ramp. */
    object Ramp {
        private const val MS_PER_S = 1000L
        val CAPS = listOf(2, 1, 1, 1)
        const val PASS_HZ = 250

        fun step(index: Int): Long = CAPS[index].toLong()
        fun boundMs(index: Int, distance: Int): Long {
            // Zero or negative distance needs no passes.
            if (distance <= 0) return 0
            // Ceiling division: distance 5 at step 2 takes 3 passes.
            val passes = (distance.toLong() + step(index) - 1) / step(index)
            // Rounds up to whole ms at PASS_HZ passes per second: 3 passes give 12 ms.
            return (passes * MS_PER_S + PASS_HZ - 1) / PASS_HZ
        }
    }

    fun key(field: Int, index: Int): Key = Key(field, index)

    /**
     * False for an index outside 0 until COUNT or a null max; a negative max allows only 0.
     */
    fun inRange(index: Int, value: Int, max: Int? = DEFAULT_MAX.getOrNull(index)): Boolean =
        index in 0 until COUNT && max != null && value in 0..maxOf(max, 0)

    val REFERENCE_DEFAULT = listOf(0, 41)
    val REFERENCE_MINIMA = listOf(0, 1)
    val REFERENCE_MAXIMA = listOf(512, 4096)

    /** Whether a reference-field scalar is in range. */
    fun referenceInRange(index: Int, value: Int): Boolean {
        // An unknown index returns false before REFERENCE_MAXIMA is indexed.
        val min = REFERENCE_MINIMA.getOrNull(index) ?: return false
        return min <= value && value <= REFERENCE_MAXIMA[index]
    }

    fun default(field: Int, index: Int): Int? = when (field) {
        CONTROL_SF_GAINS -> DEFAULT.getOrNull(index)
        CONTROL_REFERENCE -> REFERENCE_DEFAULT.getOrNull(index)
        else -> null
    }

    val DEFAULT = listOf(0, 0, 0, 0)
}
