/*
 * Holds a fixed table, ALL, that ties each numeric field id to a dotted path, an index kind saying
 * how a key's index is written, a value kind and, for some fields, value labels or index names.
 * The table is built once from small builder functions, each of which fixes the index kind of the
 * entries it makes. byId and find scan ALL in order and return the first match, so a repeated id
 * or path/array pair resolves to the earliest entry. pathOf renders a key as display text, and
 * arrayName supplies the array prefix that pathOf writes and that find matches against.
 */
package com.ixlalin.protocol.store

object Names {

    /**
     * SINGLE and ARRAY fields put the index in brackets after the path, MOTOR and LINK fields put
     * it in front under an array name, and NAMED fields print it through a list of names, all as
     * pathOf lays out.
     */
    enum class IndexKind { SINGLE, ARRAY, MOTOR, LINK, NAMED }
    /**
     * PIN is the kind every pin() entry gets, and TUNE comes only from tunes().
     */
    enum class Kind { PIN, INT, BOOL, ENUM, BITS, STR, TUNE }

/**
 * Maps field ids to the dotted paths the console reads and writes, such as
 * `machine.balance.gains[4]`, together with each field's kind and, for
 * enumerations and bit fields, the labels of its values.
 */

data class Name(
    val id: Int,
    val path: String,
    val index: IndexKind,
    val kind: Kind,
    val labels: List<Pair<Int, String>> = emptyList(),
    val names: List<String> = emptyList(),
)

/** The array whose index a key applied to that field carries, or null. */
fun arrayName(index: IndexKind): String? = when (index) {
    /**
     * Only MOTOR and LINK entries sit under an array; every other index kind yields null, so find
     * matches those entries only when its array argument is null.
     */
    IndexKind.MOTOR -> "motors"
    IndexKind.LINK -> "links"
    else -> null
}

/** Enumeration labels, as value to name. */
private val METHOD = listOf(0 to "six_step", 1 to "sine", 2 to "foc")
private val MODE = listOf(0 to "throttle", 1 to "balance")
private val FRAME = listOf(0 to "pivoting", 1 to "rigid")
private val SIDE = listOf(0 to "left", 1 to "right")
private val DIRECTION = listOf(0 to "forward", 1 to "reverse")
private val SENSE = listOf(0 to "any_state", 1 to "low_side_on")
/**
 * Axis values start at 1, so a stored 0 has no label in this list.
 */
private val AXIS = listOf(1 to "x", 2 to "y", 3 to "z")

private val CHEMISTRY = listOf(0 to "li_ion", 1 to "lev50", 2 to "lto")

/** The names of the tone indices, in index order. */
val TONE_EVENTS = listOf("horn", "battery_low", "battery_critical")

/**
 * The bits of [Fields.BOARD_INPUT_POLARITY], each labelled with the path
 * of the input it answers for.
 */
private val ACTIVE_HIGH = listOf(
    // the power button itself
    0 to "power.button",
    1 to "pads.a", 2 to "pads.b",
    3 to "motors[0].gate.break.pin", 4 to "motors[1].gate.break.pin",
)

/**
 * Every entry of ALL made by single() is SINGLE, whatever path it is given; the builders differ
 * only in the index kind they fix and the definition type they accept.
 */
private fun single(
    def: FieldDef,
    path: String,
    kind: Kind = Kind.INT,
    labels: List<Pair<Int, String>> = emptyList(),
) = Name(def.id, path, IndexKind.SINGLE, kind, labels)

private fun motor(
    def: FieldDef,
    path: String,
    kind: Kind = Kind.INT,
    labels: List<Pair<Int, String>> = emptyList(),
) = Name(def.id, path, IndexKind.MOTOR, kind, labels)

private fun array(
    def: IndexedFieldDef,
    path: String,
    kind: Kind = Kind.INT,
    labels: List<Pair<Int, String>> = emptyList(),
) = Name(def.id, path, IndexKind.ARRAY, kind, labels)

/**
 * Takes a bare id rather than a definition, so ALL passes the id of each link field.
 */
private fun link(id: Int, path: String, kind: Kind) = Name(id, path, IndexKind.LINK, kind)

/**
 * Pins default to SINGLE, so per-motor and per-link pins must pass their index kind explicitly.
 */
private fun pin(def: FieldDef, path: String, index: IndexKind = IndexKind.SINGLE) =
    Name(def.id, path, index, Kind.PIN)

private fun tunes(def: IndexedFieldDef, path: String, names: List<String>): Name {
    // The names must cover the field's indices one for one; for example TONE_EVENTS has 3 names,
    // so the tone field must have size 3, or building ALL throws and initialising Names fails.
    require(names.size == def.size) { "$path names ${names.size} indices of ${def.size}" }
    return Name(def.id, path, IndexKind.NAMED, Kind.TUNE, names = names)
}

/** Every known field, with its path, index kind and kind. */
val ALL = listOf(
    single(Fields.NODE_ADDRESS, "node.address"),
    single(Fields.DEVICE_NAME, "device.name", Kind.STR),
    single(Fields.WIFI_SSID, "wifi.ssid", Kind.STR),
    single(Fields.WIFI_PASS, "wifi.pass", Kind.STR),
    single(Fields.WIFI_TX_POWER, "wifi.tx_power"),
    pin(Fields.BOARD_SELF_HOLD, "power.self_hold"),
    pin(Fields.BOARD_BATTERY_PIN, "battery_sense.pin"),
    pin(Fields.BOARD_BUZZER, "buzzer"),
    pin(Fields.LED_GREEN, "leds.green"),
    pin(Fields.LED_ORANGE, "leds.orange"),
    pin(Fields.LED_RED, "leds.red"),
    pin(Fields.PAD_A, "pads.a"),
    pin(Fields.PAD_B, "pads.b"),
    pin(Fields.BOARD_BUTTON, "power.button"),
    pin(Fields.LINK_TX, "tx", IndexKind.LINK),
    pin(Fields.LINK_RX, "rx", IndexKind.LINK),
    pin(Fields.IMU_SCL_PIN, "imu.scl"),
    pin(Fields.IMU_SDA_PIN, "imu.sda"),
    single(Fields.IMU_I2C, "imu.i2c"),
    single(Fields.IMU_MODEL, "imu.model"),
    array(Fields.IMU_GYRO_BIAS, "imu.gyro_bias"),
    array(Fields.IMU_AXIS_SIGN, "imu.axis_sign"),
    array(Fields.IMU_AXIS_ROLE, "imu.axis_role", Kind.ENUM, labels = AXIS),
    array(Fields.ATTITUDE_LEVEL_TRIM, "attitude.level_trim"),
    array(Fields.BOARD_BATTERY_CAL, "battery_sense.cal"),
    single(Fields.BOARD_INPUT_POLARITY, "active_high", Kind.BITS, ACTIVE_HIGH),
    single(Fields.IMU_REMAP, "imu.remap"),
    link(Fields.LINK_USART.id, "usart", Kind.INT),
    link(Fields.LINK_REMAP.id, "remap", Kind.INT),
    single(Fields.CONTROL_LEADER, "control.leader", Kind.BOOL),
    tunes(Fields.TONE, "tone", TONE_EVENTS),
    single(Fields.CONTROL_MODE, "machine.mode", Kind.ENUM, MODE),
    single(Fields.CONTROL_FRAME, "machine.frame", Kind.ENUM, FRAME),
    single(Fields.CONTROL_RIDER_REQUIRED, "machine.rider_required", Kind.BOOL),
    single(Fields.MOTOR_METHOD, "machine.method", Kind.ENUM, METHOD),
    single(Fields.BOARD_BATTERY_CELLS, "machine.battery.cells"),
    single(Fields.BOARD_BATTERY_CHEMISTRY, "machine.battery.chemistry", Kind.ENUM, CHEMISTRY),
    single(Fields.BOARD_BATTERY_FLOOR, "machine.battery.floor"),
    array(Fields.CONTROL_SF_GAINS, "machine.balance.gains"),
    array(Fields.CONTROL_GAIN_MAX, "machine.balance.gain_max"),
    array(Fields.CONTROL_REFERENCE, "machine.balance.reference"),
    single(Fields.CONTROL_POS_CLAMP, "machine.balance.pos_clamp"),
    array(Fields.CONTROL_DRIVE_TURN, "machine.turn"),
    single(Fields.BOARD_BATTERY_WARN, "machine.battery.warn"),
    // the per-motor pins
    pin(Fields.MOTOR_HALL_A, "hall.a", IndexKind.MOTOR),
    pin(Fields.MOTOR_HALL_B, "hall.b", IndexKind.MOTOR),
    pin(Fields.MOTOR_HALL_C, "hall.c", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_HI_A, "gate.hi_a", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_HI_B, "gate.hi_b", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_HI_C, "gate.hi_c", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_LO_A, "gate.lo_a", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_LO_B, "gate.lo_b", IndexKind.MOTOR),
    pin(Fields.MOTOR_GATE_LO_C, "gate.lo_c", IndexKind.MOTOR),
    pin(Fields.MOTOR_PHASE_A, "current.phase_a", IndexKind.MOTOR),
    pin(Fields.MOTOR_PHASE_B, "current.phase_b", IndexKind.MOTOR),
    motor(Fields.MOTOR_DEAD_TIME, "gate.dead_time"),
    motor(Fields.MOTOR_CURRENT_CAL, "current.cal"),
    motor(Fields.MOTOR_NOISE_FLOOR, "current.noise_floor"),
    motor(Fields.MOTOR_CURRENT_LIMIT, "current.limit"),
    motor(Fields.MOTOR_DIRECTION, "direction", Kind.ENUM, DIRECTION),
    motor(Fields.CONTROL_SIDE, "side", Kind.ENUM, SIDE),
    motor(Fields.MOTOR_ALIGN_OFFSET, "align_offset"),
    motor(Fields.MOTOR_POLE_PAIRS, "pole_pairs"),
    motor(Fields.WHEEL_DIAMETER_MM, "wheel_diameter_mm"),
    motor(Fields.MOTOR_ODOMETER, "odometer"),
    motor(Fields.MOTOR_GATE_TIMER, "gate.timer"),
    motor(Fields.MOTOR_GATE_REMAP, "gate.remap"),
    pin(Fields.MOTOR_PHASE_C, "current.phase_c", IndexKind.MOTOR),
    motor(Fields.MOTOR_CURRENT_SENSE, "current.sense", Kind.ENUM, SENSE),
    motor(Fields.MOTOR_PEAK_TRIP_PERIODS, "current.peak_trip_periods"),
    motor(Fields.MOTOR_RAIL_SKIP, "current.rail_skip"),
    pin(Fields.MOTOR_DC_LINK_PIN, "current.dc_link.pin", IndexKind.MOTOR),
    motor(Fields.MOTOR_DC_LINK_CAL, "current.dc_link.cal"),
    motor(Fields.MOTOR_DC_LINK_LIMIT, "current.dc_link.limit"),
    pin(Fields.MOTOR_BREAK_PIN, "gate.break.pin", IndexKind.MOTOR),
    motor(Fields.MOTOR_BREAK_ENABLE, "gate.break.enable", Kind.BOOL),
)

/**
 * Returns null for an id absent from ALL; callers such as pathOf treat that as an unknown field.
 */
fun byId(id: Int): Name? = ALL.find { it.id == id }

/**
 * Both parts must match: find("hall.a", "motors") finds the motor hall pin, while find("hall.a",
 * null) finds nothing, because that entry's arrayName is "motors".
 */
fun find(path: String, array: String?): Name? =
    ALL.find { it.path == path && arrayName(it.index) == array }

/** The display path of a key; unknown fields print as hex id and index. */
fun pathOf(key: Key): String {
    // An unknown field prints its id as at least two hex digits, then the index: field id 31 with
    // index 2 gives "0x1f.2".
    val name = byId(key.fieldId) ?: return "0x%02x.%d".format(key.fieldId, key.index)
    // The when covers every IndexKind, so adding a kind needs a new branch here. For NAMED, tone
    // index 1 prints "tone.battery_low", while index 5, past the names, prints "tone[5]".
    return when (name.index) {
        // A SINGLE field at index 0 prints its bare path, and any other index adds brackets, so
        // index 3 of node.address prints "node.address[3]".
        IndexKind.SINGLE ->
            if (key.index == 0) name.path
            else name.path + "[" + key.index + "]"
        // ARRAY fields always print brackets, even at index 0: "machine.balance.gains[0]".
        IndexKind.ARRAY -> name.path + "[" + key.index + "]"
        // arrayName is non-null for MOTOR, so motor index 1 of hall.a prints "motors[1].hall.a".
        IndexKind.MOTOR -> arrayName(name.index) + "[" + key.index + "]." + name.path
        // Same layout under links: index 0 of tx prints "links[0].tx".
        IndexKind.LINK -> arrayName(name.index) + "[" + key.index + "]." + name.path
        // Named indices print by name; those without a name fall back to
        // the bracketed index.
        IndexKind.NAMED ->
            name.names.getOrNull(key.index)?.let { name.path + "." + it }
                ?: name.path + "[" + key.index + "]"
    }
}
}
