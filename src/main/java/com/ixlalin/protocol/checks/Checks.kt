/*
 * Checks a stored configuration, a map from Key to Value, and returns each broken rule as a
 * Refusal whose message starts with the key's path. run joins three passes: checkValues needs no
 * chip and covers ranges, the current-limit floor, protection inputs and the IMU frame; checkForms
 * covers whether an af was given; checkPins walks one chip's pin table. GROUPS is the shared list
 * of pin slots and roles. roleOf, pinAt, checkGroups and checkPins all walk it in order, and the
 * first group holding a key wins. checkLeader works across several boards' maps and is not part of
 * run.
 */
package com.ixlalin.protocol.checks

import com.ixlalin.protocol.board.CurrentLimit
import com.ixlalin.protocol.board.DEAD_TIME_MIN_DTG
import com.ixlalin.protocol.imu.Orientation
import com.ixlalin.protocol.pincap.ADC2
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.pincap.FuncKind
import com.ixlalin.protocol.pincap.Phase
import com.ixlalin.protocol.pincap.PinTable
import com.ixlalin.protocol.pincap.SWD
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Names
import com.ixlalin.protocol.store.Type
import com.ixlalin.protocol.store.Value

/**
 * The configuration checks: pin groups, protections, value ranges and the leader rule.
 */
object Checks {
    /**
     * Each phase field is paired with its Phase. Order A, B, C matters: the pair check in
     * checkPins takes the first two stored phases in this order, so storing B and C gives the pair
     * B, C.
     */
    private val SENSE_PHASES = listOf(
        Fields.MOTOR_PHASE_A to Phase.A,
        Fields.MOTOR_PHASE_B to Phase.B,
        Fields.MOTOR_PHASE_C to Phase.C,
    )
    /**
     * Indexed by motor: motor 0 must use timer 0 and motor 1 timer 7. checkPins applies this only
     * on a table that has both timers.
     */
    private val MOTOR_TIMER = listOf(0, 7)

    /**
     * Kept as one value so that imageReads and the protection-input loop in checkPins can match
     * the break role with `when` and `to`.
     */
    private val BREAK = Role.Af(FuncKind.BREAK)

    /**
     * Order matters. In checkPins a pin stored twice is refused at the later slot and names the
     * earlier one. roleOf and pinAt take the first group that holds a key.
     */
    val GROUPS: List<Group> = buildList {
        add(Group(listOf(PinSlot(Fields.BOARD_SELF_HOLD, 0) to Role.Plain)))
        add(Group(listOf(PinSlot(Fields.BOARD_BATTERY_PIN, 0) to Role.Adc)))
        // Each of these plain outputs is its own one-pin group, so storing it alone is already
        // complete.
        for (f in listOf(
            Fields.BOARD_BUZZER, Fields.LED_GREEN, Fields.LED_ORANGE,
            Fields.LED_RED, Fields.PAD_A, Fields.PAD_B, Fields.BOARD_BUTTON,
        )) add(Group(listOf(PinSlot(f, 0) to Role.Plain)))
        // switch ties this group to the IMU model byte. When that byte is absent or 0,
        // groupRefusal never refuses the group. When it is nonzero, nothing stored is still
        // refused.
        add(Group(
            listOf(PinSlot(Fields.IMU_SCL_PIN, 0) to Role.Af(FuncKind.SCL),
                PinSlot(Fields.IMU_SDA_PIN, 0) to Role.Af(FuncKind.SDA)),
            instance = Fields.IMU_I2C.key() to Periph.I2C, remap = Fields.IMU_REMAP.key(),
            switch = Fields.IMU_MODEL.key(),
        ))
        // Two link buses. b is the key index of both the pins and their USART and remap bytes.
        for (b in 0 until 2) add(Group(
            listOf(PinSlot(Fields.LINK_TX, b) to Role.Af(FuncKind.TX),
                PinSlot(Fields.LINK_RX, b) to Role.Af(FuncKind.RX)),
            instance = Key(Fields.LINK_USART.id, b) to Periph.USART, remap = Key(Fields.LINK_REMAP.id, b),
        ))
        for (m in 0 until 2) {
            add(Group(listOf(Fields.MOTOR_HALL_A, Fields.MOTOR_HALL_B, Fields.MOTOR_HALL_C)
                .map { PinSlot(it, m) to Role.Plain }))
            // High sides need the timer's GATE function and low sides GATE_N, on channels 0 to 2.
            // The timer byte is the instance, so the dead-time check runs for this group.
            add(Group(
                listOf(PinSlot(Fields.MOTOR_GATE_HI_A, m) to Role.Af(FuncKind.GATE, 0),
                    PinSlot(Fields.MOTOR_GATE_HI_B, m) to Role.Af(FuncKind.GATE, 1),
                    PinSlot(Fields.MOTOR_GATE_HI_C, m) to Role.Af(FuncKind.GATE, 2),
                    PinSlot(Fields.MOTOR_GATE_LO_A, m) to Role.Af(FuncKind.GATE_N, 0),
                    PinSlot(Fields.MOTOR_GATE_LO_B, m) to Role.Af(FuncKind.GATE_N, 1),
                    PinSlot(Fields.MOTOR_GATE_LO_C, m) to Role.Af(FuncKind.GATE_N, 2)),
                instance = Fields.MOTOR_GATE_TIMER.key(m) to Periph.TIMER,
                remap = Fields.MOTOR_GATE_REMAP.key(m),
            ))
            // pick = 2 means exactly two of the three phases: with 2 stored the group is complete,
            // and 3 stored is refused like 1.
            add(Group(SENSE_PHASES.map { PinSlot(it.first, m) to Role.Adc }, pick = 2))
            add(Group(listOf(PinSlot(Fields.MOTOR_DC_LINK_PIN, m) to Role.DcLink)))
            // The break pin has no instance of its own. It borrows the gate group's remap, and via
            // gives the timer index used to look up its af.
            add(Group(
                listOf(PinSlot(Fields.MOTOR_BREAK_PIN, m) to BREAK),
                remap = Fields.MOTOR_GATE_REMAP.key(m),
                via = Fields.MOTOR_GATE_TIMER.key(m),
            ))
        }
    }

    /**
     * A protection setting, the inputs it reads, how many of them must be stored, and a
     * description of the input for a motor.
     */
    private class Protection(
        val setting: FieldDef,
        val inputs: List<FieldDef>,
        val pick: Int,
        val input: (Int) -> String,
    ) {
        /**
         * Exact equality, so the rail-skip protection counts as stored only with exactly two
         * phases stored. Three stored does not count.
         */
        fun stored(state: Map<Key, Value>, m: Int): Boolean =
            inputs.count { it.key(m) in state } == pick
    }

    /**
     * Each entry names the enable field, the input fields it needs, how many of them, and the
     * wording used in the PROTECT_INPUT message.
     */
    private val PROTECTIONS = listOf(
        Protection(Fields.MOTOR_DC_LINK_LIMIT, listOf(Fields.MOTOR_DC_LINK_PIN), 1) { m ->
            Names.pathOf(Fields.MOTOR_DC_LINK_PIN.key(m))
        },
        Protection(Fields.MOTOR_BREAK_ENABLE, listOf(Fields.MOTOR_BREAK_PIN), 1) { m ->
            Names.pathOf(Fields.MOTOR_BREAK_PIN.key(m))
        },
        Protection(Fields.MOTOR_RAIL_SKIP, SENSE_PHASES.map { it.first }, 2) { m ->
            "a sensed pair (two of motors[$m].current.phase_a to phase_c)"
        },
    )

    /** The role a pin key is given, or null for a key in no group. */
    fun roleOf(key: Key): Role? =
        GROUPS.firstNotNullOfOrNull { g -> g.pins.find { it.first.key == key }?.second }

    /**
     * Whether the image reads an input of this role. DC-link and break depend on the table.
     */
    private fun imageReads(t: PinTable, role: Role): Boolean = when (role) {
        // DC-link and break inputs are read only when the table's inputs say so. Every other role
        // is always read.
        Role.DcLink -> t.inputs.dcLink
        BREAK -> t.inputs.brk
        else -> true
    }

    /**
     * Whether the chip's image reads the input this key takes.
     *
     * True for a key that is in no group: this is an input check, not a pin check.
     */
    fun imageReads(chip: Chip, key: Key): Boolean {
        // A key in no group is an input check rather than a pin check, so it passes.
        val role = roleOf(key) ?: return true
        return imageReads(chip.table, role)
    }

    /**
     * Whether the inputs of the protection this key enables are stored; null for a key no
     * protection names.
     */
    fun storesProtectionInput(key: Key, state: Map<Key, Value>): Boolean? =
        PROTECTIONS.find { it.setting.id == key.fieldId }?.stored(state, key.index)

    /** The inputs motor `m`'s protections read. */
    fun protectionInputKeys(m: Int): List<Key> =
        PROTECTIONS.flatMap { p -> p.inputs.map { it.key(m) } }.distinct()

    /** The port and pin stored at a pin key, whichever group it belongs to. */
    fun pinAt(state: Map<Key, Value>, key: Key): Pair<Int, Int>? {
        // The slot is found by key across all groups, the same way as roleOf.
        val slot = GROUPS.firstNotNullOfOrNull { g -> g.pins.find { it.first.key == key }?.first }
            ?: return null
        // pinOf drops a value whose kind differs from the slot's type, so such a key gives null
        // here.
        val p = pinOf(state, slot) ?: return null
        return p[0] to p[1]
    }

    /**
     * Every refusal: the value checks, then the form checks, then the pin checks.
     */
    fun run(chip: Chip, state: Map<Key, Value>, forms: List<PinForm>): List<Refusal> =
        checkValues(state) + checkForms(chip, forms) + checkPins(chip, state)

    /**
     * Returns port and pin, plus the af or ADC channel as a third element when the value carries
     * one. A value whose kind does not match the slot's field type counts as not stored.
     */
    private fun pinOf(state: Map<Key, Value>, slot: PinSlot): List<Int>? {
        val v = state[slot.key] ?: return null
        if (v.kind() != slot.def.type) return null
        return when (v) {
            is Value.Pin -> listOf(v.port, v.pin)
            is Value.PinAf -> listOf(v.port, v.pin, v.af)
            is Value.PinAdc -> listOf(v.port, v.pin, v.adc)
            else -> null
        }
    }

    /**
     * Only U8 values count as bytes. Any other kind reads as absent.
     */
    private fun byteOf(state: Map<Key, Value>, key: Key): Int? = (state[key] as? Value.U8)?.v

    /**
     * Widens each integer kind to Long, and reads Bool as 0 or 1. Other kinds give null, so
     * checkValues skips them.
     */
    private fun intOf(v: Value): Long? = when (v) {
        is Value.U8 -> v.v.toLong()
        is Value.U16 -> v.v.toLong()
        is Value.U32 -> v.v
        is Value.I16 -> v.v.toLong()
        is Value.I32 -> v.v.toLong()
        is Value.Bool -> if (v.v) 1L else 0L
        else -> null
    }

    /**
     * Port 0 is 'A'. For example, port 1 pin 7 gives "PB7". Ports above 25 all print as 'Z'.
     */
    private fun pinText(port: Int, pin: Int) = "P${('A' + port.coerceAtMost(25))}$pin"

    private fun refusal(check: Check, key: Key, msg: String) =
        Refusal(check, key, "${Names.pathOf(key)}: $msg")

    /**
     * Complete means the stored pin count equals pick, or all pins when pick is null, and the
     * instance byte is stored when the group has one. For example, a sense group with phases A and
     * C stored is complete.
     */
    private fun complete(g: Group, state: Map<Key, Value>): Boolean {
        val added = g.pins.count { it.first.key in state }
        return added == (g.pick ?: g.pins.size) &&
            (g.instance == null || byteOf(state, g.instance.first) != null)
    }

    /**
     * Returns null when the group is complete, when its switch is stored as 0 or absent, or when
     * nothing of it is stored and no switch is on.
     */
    private fun groupRefusal(g: Group, state: Map<Key, Value>): Refusal? {
        val present = g.pins.map { it.first.key in state }
        val instance = g.instance?.let { it.first to byteOf(state, it.first) }
        // dirty: at least one pin or the instance byte is stored.
        val dirty = present.any { it } || (instance != null && instance.second != null)
        // null for a group without a switch. Only the IMU group has one.
        val enabled = g.switch?.let { (byteOf(state, it) ?: 0) != 0 }
        if (complete(g, state) || enabled == false || (!dirty && enabled != true)) return null
        // The refusal is anchored on the group's first pin, whichever pin is missing.
        val anchor = g.pins.first().first.key
        val pick = g.pick
        // For example, all three phases stored gives "2 of … are stored together, not 3".
        return if (pick != null) {
            val place = g.pins.joinToString(", ") { Names.pathOf(it.first.key) }
            refusal(
                Check.GROUP, anchor,
                "$pick of $place are stored together, not ${present.count { it }}",
            )
        } else {
            // Names the first missing pin. When every pin is stored, the group is incomplete only
            // because of the instance byte, so instance is non-null here.
            val missing = g.pins.zip(present).firstOrNull { !it.second }?.first?.first?.key
                ?: checkNotNull(instance).first
            refusal(
                Check.GROUP, anchor,
                "the group is incomplete: ${Names.pathOf(missing)} is not stored",
            )
        }
    }

    /** Every group refusal. The same rule also runs inside checkPins. */
    fun checkGroups(state: Map<Key, Value>): List<Refusal> =
        GROUPS.mapNotNull { groupRefusal(it, state) }

    /** The pin rules, against one chip's pin table. */
    fun checkPins(chip: Chip, state: Map<Key, Value>): List<Refusal> {
        val t = chip.table
        val out = mutableListOf<Refusal>()
        // Maps port and pin to the first key that claimed it.
        val holder = LinkedHashMap<Pair<Int, Int>, Key>()
        // First pass: every stored pin of every group, whether or not the image reads its role.
        for (g in GROUPS) for ((slot, role) in g.pins) {
            val p = pinOf(state, slot) ?: continue
            val text = pinText(p[0], p[1])
            when {
                // The branches are exclusive. A pin that is not bonded, or is an SWD pin, is
                // neither recorded in holder nor checked as a duplicate.
                !t.bonded(p[0], p[1]) -> out += refusal(
                    Check.PIN_EXISTS, slot.key,
                    "$text does not exist on the ${chip.id}",
                )
                p[0] to p[1] in SWD -> out += refusal(
                    Check.SWD, slot.key,
                    "$text is an SWD pin, the configuration path",
                )
                // The later key is refused, and the message names the key that took the pin first.
                p[0] to p[1] in holder -> out += refusal(
                    Check.PIN_TWICE, slot.key,
                    "$text is already ${Names.pathOf(holder[p[0] to p[1]]!!)}",
                )
                else -> holder[p[0] to p[1]] = slot.key
            }
        }
        // Maps a peripheral and its number to the first key that chose it.
        val instances = LinkedHashMap<Pair<Periph, Int>, Key>()
        for (g in GROUPS) {
            // A group with any role the image does not read is skipped in this pass: no group,
            // instance, AF or dead-time check. Storing its pins is refused further down.
            if (g.pins.any { !imageReads(t, it.second) }) continue
            val groupError = groupRefusal(g, state)
            // A group refusal ends this group's checks, so an incomplete group gets no AF or
            // instance refusals.
            if (groupError != null) {
                out += groupError
                continue
            }
            // Reached when nothing of the group is stored, or its switch is off. Such a group is
            // not checked further.
            if (!complete(g, state)) continue
            // index is the peripheral number used to look up the af: the instance byte, the via
            // byte for the break pin, or null.
            val index: Int? = if (g.instance != null) {
                val (key, periph) = g.instance
                // Cannot fail, because complete required the instance byte.
                val n = checkNotNull(byteOf(state, key))
                // When the chip lacks the instance, the pin and dead-time checks for this group
                // are skipped.
                if (!periph.has(t, n)) {
                    out += refusal(
                        Check.INSTANCE, key,
                        "the ${chip.id} has no ${periph.label} $n",
                    )
                    continue
                }
                // putIfAbsent returns the earlier key for a reused instance. The second user is
                // refused but still checked below.
                val prior = instances.putIfAbsent(periph to n, key)
                if (prior != null) out += refusal(
                    Check.INSTANCE_TWICE, key,
                    "${periph.label} $n is already ${Names.pathOf(prior)}",
                )
                n
            } else g.via?.let { byteOf(state, it) }
            // A missing remap key or byte means remap 0.
            val remap = g.remap?.let { byteOf(state, it) ?: 0 } ?: 0
            // Second pass: each stored pin of a complete group, checked by its role.
            for ((slot, role) in g.pins) {
                val p = pinOf(state, slot) ?: continue
                val text = pinText(p[0], p[1])
                when (role) {
                    // The stored channel must match the table's channel for the pin. DC-link pins
                    // must also feed ADC2.
                    Role.Adc, Role.DcLink -> {
                        val ch = t.adcChannel(p[0], p[1])
                        when {
                            ch == null -> out += refusal(
                                Check.ADC, slot.key, "$text is not an ADC input on the ${chip.id}",
                            )
                            ch != p[2] -> out += refusal(
                                Check.ADC, slot.key, "$text is ADC channel $ch, not ${p[2]}",
                            )
                            // The DC-link inputs are converted by ADC2's inserted group.
                            role == Role.DcLink && !t.feeds(p[0], p[1], ADC2) -> out += refusal(
                                Check.ADC, slot.key,
                                "$text does not feed ADC2, whose inserted group converts the DC-link inputs",
                            )
                        }
                    }
                    is Role.Af -> while (true) {
                        // `while (true)` only gives the block a `break`. With no index, for
                        // example a break pin whose via byte is absent, the af is not checked.
                        val wanted = index?.let { role.func(it) } ?: break
                        // got is what the table says selects this function on this pin: an af
                        // number on a chip without remap, or a remap number on a chip with it.
                        val got = t.sel(p[0], p[1], wanted)
                        if (!chip.remaps) {
                            // A chip without remap routes by af, so the stored af must match.
                            out += when {
                                got == null -> refusal(
                                    Check.AF, slot.key, "$text cannot carry $wanted on the ${chip.id}",
                                )
                                got != p[2] -> refusal(
                                    Check.AF, slot.key, "$text is $wanted at AF$got, not AF${p[2]}",
                                )
                                else -> break
                            }
                        } else if (got == null) {
                            // With remap, every pin of the group must carry its function at the
                            // one remap stored for the group.
                            out += refusal(
                                Check.REMAP, slot.key, "$text cannot carry $wanted on the ${chip.id}",
                            )
                        } else if (got != remap) {
                            out += refusal(
                                Check.REMAP, slot.key,
                                "$text is $wanted at remap $got, not $remap",
                            )
                        }
                        break
                    }
                    else -> {}
                }
            }
            // The dead time floor binds once the gates are configured.
            if (g.instance != null && g.instance.second == Periph.TIMER) {
                // The motor index comes from the group's first gate key.
                val motor = g.pins.first().first.index
                val dtKey = Fields.MOTOR_DEAD_TIME.key(motor)
                // An absent dead time reads as 0, so complete gates with no dead time are refused.
                val dt = byteOf(state, dtKey) ?: 0
                if (dt < DEAD_TIME_MIN_DTG) out += refusal(
                    Check.DEAD_TIME, dtKey, "$dt is below the floor of 18 with the gates configured",
                )
            }
        }
        // A sensed pair is two of the three phases, and the image must sense it.
        for (m in 0 until 2) {
            // Only exactly two stored phases are checked here. Other counts are the sense group's
            // concern.
            val present = SENSE_PHASES.filter { it.first.key(m) in state }
            if (present.size == 2) {
                val a = present[0].second
                val b = present[1].second
                // The refusal is anchored on the later phase of the pair.
                if (!t.senses(a, b)) {
                    val pairs = t.sensePairs.joinToString(" or ") { (x, y) -> "$x and $y" }
                    out += refusal(
                        Check.PHASE_PAIR, present[1].first.key(m),
                        "the ${chip.id} image senses phases $pairs, not $a and $b",
                    )
                }
            }
        }
        // A motor counts as stored when all its gate pins and its timer are; motor 1 needs motor 0.
        val motor = (0 until 2).map { m ->
            val hi = GROUPS.first { it.pins.first().first.key == Fields.MOTOR_GATE_HI_A.key(m) }
            hi.pins.all { it.first.key in state } &&
                hi.instance?.let { byteOf(state, it.first) } != null
        }
        // Only motor 1 without motor 0 is refused. Motor 0 alone passes.
        if (motor[1] && !motor[0]) out += refusal(
            Check.MOTOR_TIMER, Fields.MOTOR_GATE_HI_A.key(1),
            "motor 1 is stored without motor 0, whose TIMER0 triggers the ADC and starts motor 1's timer",
        )
        // The motor timers are only checked on a table that has both of them.
        if (MOTOR_TIMER.all { t.hasTimer(it) }) for ((m, want) in MOTOR_TIMER.withIndex()) {
            val key = Fields.MOTOR_GATE_TIMER.key(m)
            // With no timer byte stored there is nothing to compare.
            val timer = byteOf(state, key) ?: continue
            // Motors that are not fully stored are left to the group checks.
            if (motor[m] && timer != want) {
                out += refusal(
                    Check.MOTOR_TIMER, key,
                    "motor $m's gates are on advanced timer $want on the ${chip.id}, not $timer",
                )
            }
        }
        // A protection's input is stored only on an image that reads it.
        for (m in 0 until 2) for ((def, role) in listOf(
            Fields.MOTOR_DC_LINK_PIN to Role.DcLink,
            Fields.MOTOR_BREAK_PIN to BREAK,
        )) {
            // Refuses the stored input itself, since the group pass above skipped its group.
            val key = def.key(m)
            if (key in state && !imageReads(t, role)) out += refusal(
                Check.PROTECT_CHIP, key, "the ${chip.id} image does not read this input",
            )
        }
        // A chip without AFIO remap refuses any stored remap.
        if (!chip.remaps) {
            // Every remap key the groups use: the IMU key, both link buses and both motors.
            val keys = listOf(Fields.IMU_REMAP.key()) +
                (0 until 2).map { Key(Fields.LINK_REMAP.id, it) } +
                (0 until 2).map { Fields.MOTOR_GATE_REMAP.key(it) }
            // Each stored remap key is refused separately.
            for (key in keys) if (key in state) out += refusal(
                Check.REMAP_CHIP, key, "the ${chip.id} has no AFIO remap",
            )
        }
        return out
    }

    /** An af given where the chip routes by its remap, or missing where the chip needs it. */
    fun checkForms(chip: Chip, forms: List<PinForm>): List<Refusal> =
        forms.mapNotNull { form ->
            if (Fields.typeOf(form.key.fieldId) != Type.PinAf) return@mapNotNull null
            // Only PinAf fields are checked. A chip with remap stores no af, and a chip without it
            // routes by af, so form.afGiven must be the opposite of chip.remaps.
            when {
                chip.remaps && form.afGiven -> refusal(
                    Check.AF_FORM, form.key,
                    "the ${chip.id} routes by its remap and stores no af: leave af out",
                )
                !chip.remaps && !form.afGiven -> refusal(
                    Check.AF_FORM, form.key, "the ${chip.id} needs the pin's af",
                )
                else -> null
            }
        }

    /**
     * The range and derived bounds, which need no chip.
     */
    fun checkValues(state: Map<Key, Value>): List<Refusal> {
        // Each pass appends to out, so refusals come in the order: range, limit floor, protection
        // input, frame.
        val out = mutableListOf<Refusal>()
        // Every stored integer within its field's range, in field order.
        for (key in state.keys.sortedWith(compareBy({ it.fieldId }, { it.index }))) {
            // The Wi-Fi TX power is not range-checked here.
            if (key.fieldId == Fields.WIFI_TX_POWER.id) continue
            // Fields with no range are skipped.
            val range = Fields.rangeOf(key) ?: continue
            // Non-integer values, such as pins, are not range-checked.
            val v = intOf(state.getValue(key)) ?: continue
            if (v !in range) out += refusal(
                Check.RANGE, key, "$v is outside ${range.first}..${range.last}",
            )
        }

        // The current limit against its noise floor, per motor, at the cal in force.
        for (m in 0 until 2) {
            val key = Fields.MOTOR_CURRENT_LIMIT.key(m)
            // An unstored limit, cal or floor falls back to the field's default, so the floor
            // check runs even on an empty map. Loops continue past a value that is not an integer.
            val ma = valueOrDefault(state, m, Fields.MOTOR_CURRENT_LIMIT) ?: continue
            val cal = valueOrDefault(state, m, Fields.MOTOR_CURRENT_CAL) ?: continue
            val floor = valueOrDefault(state, m, Fields.MOTOR_NOISE_FLOOR) ?: continue
            limitFloor(ma, cal, floor)?.let { out += refusal(Check.LIMIT_FLOOR, key, it) }
        }

        // A protection enabled without the input it reads.
        for (m in 0 until 2) for (p in PROTECTIONS) {
            val key = p.setting.key(m)
            // An absent enable is skipped. Unlike the limit check, no default is read.
            val on = intOf(state[key] ?: continue) ?: continue
            if (on != 0L && !p.stored(state, m)) out += refusal(
                Check.PROTECT_INPUT, key, "enabled without its input, ${p.input(m)}",
            )
        }

        // A missing or non-I32 sign reads as 0, and a missing role as 0. Orientation.frameError
        // decides on the full lists.
        val sign = (0 until Fields.IMU_AXIS_SIGN.size).map {
            (state[Key(Fields.IMU_AXIS_SIGN.id, it)] as? Value.I32)?.v ?: 0
        }
        val role = (0 until Fields.IMU_AXIS_ROLE.size).map {
            byteOf(state, Key(Fields.IMU_AXIS_ROLE.id, it)) ?: 0
        }
        when (Orientation.frameError(sign, role)) {
            null -> {}
            Orientation.FrameError.ROLES -> out += refusal(
                Check.FRAME, Key(Fields.IMU_AXIS_ROLE.id, 0),
                "the two roles must name two different chip axes",
            )
            Orientation.FrameError.ACCEL -> {
                out += refusal(
                    Check.FRAME, Key(Fields.IMU_AXIS_SIGN.id, 0),
                    "the signs read through the roles are a mirror image, not a rotation",
                )
                // Returns out directly. This gives the same result as reaching the final return.
                return out
            }
        }
        return out
    }

    /**
     * Returns the stored value, or else the field default, as Long. Returns null when that value
     * is not an integer kind.
     */
    private fun valueOrDefault(map: Map<Key, Value>, i: Int, def: FieldDef): Long? =
        intOf(map[def.key(i)] ?: def.default)

    /** Whether FOC's full scale survives a limit and the noise floor it is cut against. */
    private fun limitFloorPasses(cal: Long, floor: Long, ma: Long): Boolean {
        // Converts the mA request into counts at this cal and floor. The limit passes when some
        // full scale is left above the floor.
        val counts = CurrentLimit.limitCounts(ma, cal, floor)
        return CurrentLimit.fullScaleCounts(counts, floor) > 0
    }

    /**
     * The refusal reason when `ma` cuts the limit to the noise floor, or null when it does not.
     */
    fun limitFloor(ma: Long, cal: Long, floor: Long): String? {
        // A limit that passes gives null, and no message is built.
        if (limitFloorPasses(cal, floor, ma)) return null
        // The message quotes cal clamped into the CURRENT_CAL range.
        val rounded = cal.coerceIn(CurrentLimit.CURRENT_CAL)
        val floorCounts = CurrentLimit.noiseFloorCounts(floor)
        // Estimates the mA that just reaches the floor, then rounds up to the next 100, strictly
        // above. For example, floorCounts 30 and cal 500: 1000·30/500 = 60, and (60+100)/100·100 =
        // 100. An estimate of exactly 200 gives 300.
        val bound = (1000L * floorCounts / rounded + 100) / 100 * 100
        // Tries 100 mA steps from that bound up to the request cap. The cap itself is tried only
        // when it lies on the step. The steps are tested with the unclamped cal.
        val lowest = (bound..CurrentLimit.LIMIT_REQUEST_CAP_MA step 100L)
            .firstOrNull { limitFloorPasses(cal, floor, it) }
        val message = if (lowest != null) {
            "the lowest limit that passes is $lowest mA"
        } else "no limit passes a floor at the top of the limit window"
        // The reported counts come from requestCounts at the unclamped cal.
        return "$ma mA is ${CurrentLimit.requestCounts(ma, cal)} counts at a " +
            "current.cal of $rounded, at or below the noise floor of $floorCounts " +
            "counts, so FOC's full scale is 0; $message"
    }

    /**
     * The fields that decide the leader.
     */
    val LEADER_KEYS: List<Key> =
        listOf(Fields.CONTROL_MODE.key(), Fields.CONTROL_FRAME.key(), Fields.CONTROL_LEADER.key())

    /**
     * True only for the three board-level leader fields, with their default index.
     */
    fun changesLeader(key: Key): Boolean = key in LEADER_KEYS

    /**
     * A missing or non-U8 value reads as 0.
     */
    private fun leaderByte(map: Map<Key, Value>, key: Key): Int =
        (map[key] as? Value.U8)?.v ?: 0

    /**
     * When any board is a balance machine in the rigid frame, exactly one board must be set as
     * leader.
     */
    fun checkLeader(boards: List<Pair<Int, Map<Key, Value>>>): Refusal? {
        // Only mode byte 1 together with frame byte 1 triggers the check. The leader count covers
        // every board, so the first such board decides the whole result.
        for ((_, map) in boards) {
            val mode = leaderByte(map, Fields.CONTROL_MODE.key())
            val frame = leaderByte(map, Fields.CONTROL_FRAME.key())
            if (mode != 1 || frame != 1) continue
            // Any nonzero leader byte counts as set.
            val flagged = boards.filter { leaderByte(it.second, Fields.CONTROL_LEADER.key()) != 0 }
            val who = flagged.map { it.first }
            if (who.size == 1) return null
            // For example, flagged boards 0x10 and 0x11 give "0x10 and 0x11 are both set", and
            // three boards give "… are all set".
            val says = when {
                who.isEmpty() -> "none is set"
                else -> "${who.map { "0x%02x".format(it) }.dropLast(1).joinToString(", ")}" +
                    " and ${"0x%02x".format(who.last())} are ${if (who.size == 2) "both" else "all"} set"
            }
            // The refusal carries the leader key with no board id; the ids appear only in the
            // message.
            return refusal(
                Check.LEADER, Fields.CONTROL_LEADER.key(),
                "a balance machine in the rigid frame needs exactly one board set as leader; $says",
            )
        }
        return null
    }

    /** Whether checking this key needs the chip: pins and the peripheral bytes that resolve against it. */
    fun needsChip(key: Key): Boolean {
        // Every pin-typed field needs the chip, as do the peripheral, model, remap and dead-time
        // bytes that checkPins reads.
        if (Fields.typeOf(key.fieldId) in setOf(Type.Pin, Type.PinAf, Type.PinAdc)) return true
        return key.fieldId in setOf(
            Fields.IMU_I2C.id, Fields.IMU_MODEL.id, Fields.IMU_REMAP.id, Fields.LINK_USART.id,
            Fields.LINK_REMAP.id, Fields.MOTOR_GATE_TIMER.id, Fields.MOTOR_GATE_REMAP.id,
            Fields.MOTOR_DEAD_TIME.id,
        )
    }
}
