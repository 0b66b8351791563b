package com.ixlalin.protocol.linkctl

/** Kinds of follower drive command. */
enum class DriveKind(val value: Int) {
    /** No drive demand. */
    Neutral(0x00),

    /** Direct power command. */
    Throttle(0x01);

    /**
     * An unknown or corrupt kind byte therefore never decodes as a power command.
     */
    companion object {
        /** Any value other than [Throttle] maps to [Neutral]. */
        fun fromU8(b: Int): DriveKind = if (b == Throttle.value) Throttle else Neutral
    }
}
