package com.dalvaro.remote

import com.ixlalin.protocol.board.BoardStatus
import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.l3.Identity
import com.ixlalin.protocol.store.Effect
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.model.SetupField
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.asLong

/** Everything the setup screen knows about the connected board. */
data class BoardSetup(
    val values: Map<Key, Value> = emptyMap(),
    val unread: Set<Key> = emptySet(),

    /** Keys whose last read can't be trusted. */
    val garbled: Set<Key> = emptySet(),

    /** A read in flight. */
    val reading: Boolean = false,

    /** Per-field write progress. */
    val writes: Map<Key, FieldWrite> = emptyMap(),

    /** The rotation check's progress. */
    val rotationCheck: RotationCheck = RotationCheck(),

    /** Per-motor values above the fixed setup fields. */
    val motorFacts: Map<Int, MotorFacts> = emptyMap(),

    val status: List<BoardStatus.Entry>? = null,

    /** What the connected board describes itself as. */
    val identity: Identity? = null,

    /** Whether the last rearm reached the board. */
    val rearm: Boolean? = null,

    /** Whether the last reboot reached the board. */
    val reboot: Boolean? = null,

    /** The raw IMU bus values this board booted from. Null until read. */
    val imuBus: Map<Key, Value>? = null,

    /** The board's motor count. Null until read. */
    val motors: Int? = null,

    /** The booted board's protection-input keys, to hide a limit it doesn't store. */
    val protectionInputs: Map<Key, Value>? = null,
) {
    val writing: Boolean get() = writes.values.any { it.sending }
    val busy: Boolean get() = reading || writing

    /** Whether the rider requirement is off on the board, or may be after an
     *  unconfirmed write. */
    val riderWaiver: RiderWaiver
        get() {
            val key = SetupFields.RIDER_REQUIRED.key
            val off = Value.U8(0)
            val value = values[key]
            if (value != null) {
                // A read-back value always wins over any write: once the key is known, only U8(0)
                // counts as waived and any other value as not waived.
                return if (value == off) RiderWaiver.WAIVED else RiderWaiver.NONE
            }
            val write = writes[key]
            // With the key unread, a zero write that may have landed, including one still sending,
            // is enough to warn.
            if (write != null && write.mayHaveLanded && write.want == off) {
                return RiderWaiver.POSSIBLY
            }
            return RiderWaiver.NONE
        }

    /** True when the stored frame describes no valid placement, or, while the stored
     *  bytes aren't all known, when a frame write may have landed unconfirmed.
     *  See [FieldWrite.mayHaveLanded]. */
    val storedFrameUnsafe: Boolean
        get() {
            val signs = storedSigns
            val roles = storedRoles
            if (signs != null && roles != null) {
                return Orientation.check(signs, roles) != null
            }
            // Reached only while either array isn't fully known; any frame write that may have
            // landed is then treated as unsafe.
            return SetupFields.FRAME.any { writes[it.key]?.mayHaveLanded == true }
        }

    // The stored bytes. Null when a field hasn't been read back yet.
    val storedSigns: List<Int>? get() = ints(SetupFields.AXIS_SIGN) { values[it] }
    val storedRoles: List<Int>? get() = ints(SetupFields.AXIS_ROLE) { values[it] }

    // A value being sent takes the place of the stored one; a field with no
    // send in flight falls back to what it stores.
    val intendedSigns: List<Int>? get() = ints(SetupFields.AXIS_SIGN) { sending(it) ?: values[it] }
    val intendedRoles: List<Int>? get() = ints(SetupFields.AXIS_ROLE) { sending(it) ?: values[it] }

    /**
     * Only an outstanding send overrides; a finished write, even Written, falls back to the stored
     * value.
     */
    private fun sending(key: Key): Value? = writes[key]?.takeIf { it.sending }?.want

    // Null while either array is absent or misparses.
    val storedPose: Orientation.Pose? get() = pose(storedRoles, storedSigns)
    val intendedPose: Orientation.Pose? get() = pose(intendedRoles, intendedSigns)

    private fun pose(roles: List<Int>?, signs: List<Int>?): Orientation.Pose? {
        if (roles == null || signs == null) return null
        return Orientation.poseOf(roles, signs)
    }

    /** Whether no field of the frame is still [pending]. */
    val orientationSettled: Boolean
        get() {
            return SetupFields.FRAME.none { pending(it) }
        }

    /** Whether [field] refers to a motor the board has, and one that doesn't
     *  report its protection input as absent. */
    fun shows(field: SetupField): Boolean {
        val motor = field.motor
        if (motor != null) {
            // Before the count is read, only motor 0 fields show; with motors = 2, fields for
            // motor 2 and up are hidden.
            if (motor >= (motors ?: 1)) return false
            // Only an explicit false hides the field; unknown shows it, and unread inputs are
            // checked against an empty map.
            return Checks.storesProtectionInput(field.key, protectionInputs ?: emptyMap()) != false
        }
        return true
    }

    fun factsOf(motor: Int): MotorFacts = motorFacts[motor] ?: MotorFacts()

    /**
     * factsOf supplies defaults, so change always receives a MotorFacts, even for a motor not yet
     * seen.
     */
    fun withFacts(motor: Int, change: (MotorFacts) -> MotorFacts): BoardSetup =
        copy(motorFacts = motorFacts + (motor to change(factsOf(motor))))

    /** True when a write to [field] may have landed and the rearm or reboot it
     *  needs to take effect isn't known to have failed. */
    fun pending(field: SetupField): Boolean {
        val state = writes[field.key] ?: return false
        if (!state.mayHaveLanded) return false
        return when (field.takesEffect) {
            // An unknown outcome (null) keeps the field pending; only a known failure of the
            // needed rearm or reboot clears it. Other effects are never pending.
            Effect.BOOT -> reboot != false
            Effect.ARM -> rearm != false
            else -> false
        }
    }

    /** True while any orientation write is being sent. */
    val frameWriting: Boolean get() = SetupFields.FRAME.any { writes[it.key]?.sending == true }

    /** The [rows] keys read back as a full numeric array, or null if they aren't. */
    private fun ints(rows: List<SetupField>, of: (Key) -> Value?): List<Int>? =
        rows.map { (of(it.key)?.asLong() ?: return null).toInt() }

    /** Forgets what the board told us: its values, the rotation check, the
     *  per-motor facts and what it described itself as. Reading state, writes,
     *  status and the IMU bus are kept. */
    fun dropped(): BoardSetup = copy(
        values = emptyMap(),
        unread = emptySet(),
        garbled = emptySet(),
        rotationCheck = RotationCheck(),
        motorFacts = emptyMap(),
        identity = null,
        rearm = null,
        reboot = null,
        motors = null,
        protectionInputs = null,
    )
}
