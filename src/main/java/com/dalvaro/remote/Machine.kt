package com.dalvaro.remote

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Scope
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.model.DriveInForce
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.asLong

/** What the two boards report about the vehicle's frame, side and leader. */
data class Machine(
    val frame: FramePair,
    val side: SidePair,
    val peerFound: Boolean = false,
    val leader: LeaderPair = LeaderPair.Unknown,
) {
    /**
     * What holds back arming, derived from [frame] and [side].
     */
    val armStatement: MachineArm get() = when (frame) {
        is FramePair.Differ -> MachineArm.FramesDiffer(frame.rigid)
        is FramePair.Unknown -> MachineArm.FrameUnread(peerFound)
        is FramePair.Agree ->
            if (frame.rigid && side !is SidePair.OneRight) MachineArm.SideNotOneRight(side)
            else MachineArm.None
        else -> MachineArm.None
    }

    /**
     * Whether the two boards disagree, in one of three shapes:
     *
     *  - they report different frames;
     *  - both report the right side;
     *  - they agree on a rigid frame and neither is right-sided.
     */
    val disagrees: Boolean get() = run {
        val f = frame
        // Only NoneRight and BothRight sides count here, so an Unknown side under an agreed rigid
        // frame is not a disagreement.
        f is FramePair.Differ ||
            side is SidePair.BothRight ||
            (f is FramePair.Agree && f.rigid && side is SidePair.NoneRight)
    }

    /**
     * The state before anything has been read.
     */
    companion object {
        /**
         * Both pairs are Unknown, so armStatement gives FrameUnread with peerFound false.
         */
        val UNKNOWN = Machine(FramePair.Unknown, SidePair.Unknown)
    }
}

/**
 * The keys of the **machine** group: every MACHINE-scoped field, plus every
 * index of the MACHINE-scoped indexed fields, sorted by field id and index.
 */
val MACHINE_KEYS: List<Key> =
    (Fields.ALL.values.filter { it.scope == Scope.MACHINE }.map { it.key() } +
        Fields.INDEXED.values
            .filter { it.scope == Scope.MACHINE }
            .flatMap { def -> (0 until def.size).map { i -> def.at(i).key(i) } })
        .sortedWith(compareBy({ it.fieldId }, { it.index }))

/** Leadership of the read-back configuration. */
private fun SetupState.leaderPair(mcs: List<Int>): LeaderPair {
    // Pairing needs at least two motor controllers, so fewer than two gives Unknown rather than
    // None.
    if (mcs.size < 2) return LeaderPair.Unknown
    val leaders = mutableListOf<Int>()
    for (mc in mcs) {
        // One missing read makes the whole result Unknown, even if leaders were already found on
        // earlier controllers.
        val leader = storedByte(mc, SetupFields.CONTROL_LEADER.key) ?: return LeaderPair.Unknown
        // Any nonzero byte counts as leading, not just 1.
        if (leader != 0) leaders.add(mc)
    }
    return when (leaders.size) {
        0 -> LeaderPair.None
        1 -> LeaderPair.One(leaders.single())
        else -> LeaderPair.Both
    }
}

/**
 * True iff check:leader fails over the complete leader reads of every motor
 * controller. False while any motor controller lacks one of the leader reads,
 * or when there are no motor controllers.
 */
val SetupState.leaderCheckFails: Boolean
    get() {
        // associateWith is inline, so the return false inside it leaves the getter. A single
        // missing leader read on any controller makes the property false.
        val evidence = motorControllers.map { mc ->
            val reads = Checks.LEADER_KEYS.associateWith { key -> setupOf(mc).values[key] ?: return false }
            mc to reads
        }
        // With no motor controllers the evidence is empty, so the check is never run and the
        // result is false.
        return evidence.isNotEmpty() && Checks.checkLeader(evidence) != null
    }

/**
 * The motor controller that is currently sending a leader bit of 1, or null
 * if none.
 */
val SetupState.leaderSending: Int?
    get() = motorControllers.firstOrNull { mc -> sendingByte(mc, SetupFields.CONTROL_LEADER.key) == 1 }

/** Reads the stored frame value of both motor controllers. */
private fun SetupState.framePair(mcs: List<Int>): FramePair {
    if (mcs.size < 2) return FramePair.Unknown
    val triangle = mutableMapOf<Int, Boolean>()
    for (mc in mcs) {
        val frame = storedByte(mc, SetupFields.CONTROL_FRAME.key) ?: return FramePair.Unknown
        // Only a frame byte of exactly 1 counts as triangle; every other value counts as false.
        triangle[mc] = frame == 1
    }
    // A single distinct value means all agree. For example {1: true, 2: true} gives Agree(true),
    // and {1: true, 2: false} gives Differ.
    return if (triangle.values.toSet().size == 1) FramePair.Agree(triangle.values.first())
    else FramePair.Differ(triangle)
}

/** Reads the stored control:side value of both nodes. */
private fun SetupState.sidePair(mcs: List<Int>): SidePair {
    if (mcs.size < 2) return SidePair.Unknown
    // side 1 = Right per node.
    val rightByNode = mutableListOf<Int>()
    for (mc in mcs) {
        val side = storedByte(mc, SetupFields.CONTROL_SIDE.key) ?: return SidePair.Unknown
        // Only exactly 1 counts as right, unlike the leader bit, where any nonzero value counts.
        if (side == 1) rightByNode.add(mc)
    }
    return when (rightByNode.size) {
        0 -> SidePair.NoneRight
        1 -> SidePair.OneRight(rightByNode.single())
        else -> SidePair.BothRight
    }
}

/** The stored byte at a (mc, key) cell, or null if not read. */
internal fun SetupState.storedByte(address: Int, key: Key): Int? =
    setupOf(address).values[key]?.asLong()?.toInt()

/** The value being sent for the key by the first motor controller that is sending one, or null. */
internal fun SetupState.machineSending(key: Key): Int? {
    for (mc in motorControllers) {
        // Controllers are tried in motorControllers order, so a later controller's differing value
        // is never seen.
        sendingByte(mc, key)?.let { return it }
    }
    return null
}

/**
 * The motor controller that is currently sending a control:side value of 1,
 * or null if none.
 */
val SetupState.rightWheelSending: Int?
    get() = motorControllers.firstOrNull { mc -> sendingByte(mc, SetupFields.CONTROL_SIDE.key) == 1 }

/** The currently active write-bit value for `(mc, key)`, or null if no write for that key is active. */
private fun SetupState.sendingByte(address: Int, key: Key): Int? {
    val p = setupOf(address)
    val w = p.writes[key] ?: return null
    // A write that exists but is not sending is treated the same as no write.
    if (!w.sending) return null
    // A null want gives null. Otherwise the Long is narrowed with toInt.
    return w.want?.asLong()?.toInt()
}

/**
 * The drive configuration in force, derived from the stored reads of the
 * nodes (see [DriveInForce.of]), or [DriveInForce.NONE] while nothing is
 * attached.
 */
fun SetupState.driveInForce(turnAxis: Boolean): DriveInForce = when {
    // Nothing is read while detached, so stale stored reads cannot leak into the result.
    attached == null -> DriveInForce.NONE
    else -> DriveInForce.of(
        nodes = nodes,
        mode = { mc -> storedByte(mc, SetupFields.CONTROL_MODE.key) },
        frame = { mc -> storedByte(mc, SetupFields.CONTROL_FRAME.key) },
        motors = { mc -> setupOf(mc).motors },
        side = { wheel -> storedByte(wheel.node, Fields.CONTROL_SIDE.key(wheel.motor)) },
        leader = { mc -> storedByte(mc, SetupFields.CONTROL_LEADER.key) },
        turnAxis = turnAxis,
    )
}

/**
 * The machine keys whose read values differ between the motor controllers,
 * per key the value of each motor controller. Keys not yet read on every
 * motor controller are left out.
 */
val SetupState.machineDifferences: Map<Key, Map<Int, Value>>
    get() {
        val mcs = motorControllers
        if (mcs.size < 2) return emptyMap()
        val diff = mutableMapOf<Key, Map<Int, Value>>()
        for (key in MACHINE_KEYS) {
            val vals = mutableMapOf<Int, Value>()
            for (mc in mcs) {
                // The break leaves vals short of mcs.size, so the size check below drops this key.
                vals[mc] = setupOf(mc).values[key] ?: break // not read: no judgement
            }
            // For example, values {1: 3, 2: 3} form a one-element set and are not reported. Values
            // {1: 3, 2: 4} are reported.
            if (vals.size == mcs.size && vals.values.toSet().size > 1) diff[key] = vals
        }
        return diff
    }

/**
 * The machine derived from the stored reads of the motor controllers, or
 * [Machine.UNKNOWN] while nothing is attached.
 */
val SetupState.machine: Machine
    get() {
        if (attached == null) return Machine.UNKNOWN
        val mcs = motorControllers
        // The third argument is true only when there are at least two motor controllers. Otherwise
        // every pair above is Unknown.
        return Machine(framePair(mcs), sidePair(mcs), mcs.size >= 2, leaderPair(mcs))
    }
