package com.ixlalin.protocol.store

/** The value for "no port". */
const val NO_PORT: Int = 0xFF

/**
 * Every stored field: its id, type, default and [Effect], and the range its integers keep.
 *
 * Ids sit in their [Scope] band: node fields 0x01-0x1F, machine fields (`machine.*`) 0x20-0x3F,
 * per-motor fields 0x40-0x7F (the key's index is the motor). A pin's default has port [NO_PORT]:
 * no pin. Per-link fields (LINK_*) take the link as index.
 */
object Fields {
    private val ranges = HashMap<Int, LongRange>()

    private fun def(id: Int, default: Value, effect: Effect, range: LongRange? = null): FieldDef {
        range?.let { ranges[id] = it }
        return FieldDef(id, default.kind(), default, effect)
    }

    private fun pin(id: Int) = def(id, Value.Pin(NO_PORT, 0), Effect.BOOT)
    private fun pinAf(id: Int) = def(id, Value.PinAf(NO_PORT, 0, 0), Effect.BOOT)
    private fun pinAdc(id: Int) = def(id, Value.PinAdc(NO_PORT, 0, 0), Effect.BOOT)

    private fun indexed(id: Int, defaults: List<Value>, effect: Effect, range: LongRange? = null): IndexedFieldDef {
        range?.let { ranges[id] = it }
        return IndexedFieldDef(id, defaults.first().kind(), defaults, effect)
    }

    private fun i16s(vararg v: Int) = v.map { Value.I16(it) }

    private val FLAG = 0L..1L
    private val I16_POSITIVE = 0L..Short.MAX_VALUE.toLong()

    /** The valid range of a stored noise floor, in counts: the limit window up to 16383. */
    val NOISE_FLOOR: LongRange = 0L..16_383L

    /** The valid range of a current limit, in mA: 100 mA up to the request cap of 163840 mA. */
    val CURRENT_LIMIT_MA: LongRange = 100L..163_840L

    // Node fields.
    /** The bus address; 0 leaves it to the walk. */
    val NODE_ADDRESS = def(0x01, Value.U8(0), Effect.BOOT, 1L..0x7FL)
    /** The name the board advertises. */
    val DEVICE_NAME = def(0x02, Value.Str("Ixlalin"), Effect.BOOT)
    val WIFI_SSID = def(0x03, Value.Str(""), Effect.BOOT)
    val WIFI_PASS = def(0x04, Value.Str(""), Effect.BOOT)
    /** In quarter dBm. */
    val WIFI_TX_POWER = def(0x05, Value.U8(80), Effect.BOOT, 8L..84L)
    val BOARD_SELF_HOLD = pin(0x06)
    val BOARD_BATTERY_PIN = pinAdc(0x07)
    val BOARD_BUZZER = pin(0x08)
    val LED_GREEN = pin(0x09)
    val LED_ORANGE = pin(0x0A)
    val LED_RED = pin(0x0B)
    val PAD_A = pin(0x0C)
    val PAD_B = pin(0x0D)
    val BOARD_BUTTON = pin(0x0E)
    val LINK_TX = pinAf(0x0F)
    val LINK_RX = pinAf(0x10)
    val IMU_SCL_PIN = pinAf(0x11)
    val IMU_SDA_PIN = pinAf(0x12)
    /** The I2C instance the IMU is on. */
    val IMU_I2C = def(0x13, Value.U8(0), Effect.BOOT)
    /** 0 none, 1 MPU-6050, 2 a clone of it. */
    val IMU_MODEL = def(0x14, Value.U8(0), Effect.BOOT, 0L..2L)
    /** Per gyro axis x, y, z, in raw counts. */
    val IMU_GYRO_BIAS = indexed(0x15, i16s(0, 0, 0), Effect.LIVE)
    /** Per chip axis x, y, z: a negative sign flips the axis. */
    val IMU_AXIS_SIGN = indexed(0x16, List(3) { Value.I32(1) }, Effect.ARM, -1L..1L)
    /** The chip axis (1 x, 2 y, 3 z; 0 unset) of [pitch, up]. */
    val IMU_AXIS_ROLE = indexed(0x17, List(2) { Value.U8(0) }, Effect.ARM, 0L..3L)
    /** [pitch, roll] in hundredths of a degree. */
    val ATTITUDE_LEVEL_TRIM = indexed(0x18, i16s(0, 0), Effect.ARM)
    /** [slope in thousandths, offset in centivolts] of the battery reading. */
    val BOARD_BATTERY_CAL = indexed(0x19, i16s(1000, 0), Effect.LIVE)
    /** One bit per input that is active high (see `Names`). */
    val BOARD_INPUT_POLARITY = def(0x1A, Value.U8(0), Effect.BOOT, 0L..0x1FL)
    val IMU_REMAP = def(0x1B, Value.U8(0), Effect.BOOT)
    val LINK_USART = def(0x1C, Value.U8(0), Effect.BOOT)
    val LINK_REMAP = def(0x1D, Value.U8(0), Effect.BOOT)
    val CONTROL_LEADER = def(0x1E, Value.U8(0), Effect.ARM, FLAG)
    /** Per tone event (`Names.TONE_EVENTS`), in Hz. */
    val TONE = indexed(0x1F, listOf(Value.U16(2400), Value.U16(1800), Value.U16(1200)), Effect.LIVE)

    // Machine fields.
    val CONTROL_MODE = def(0x20, Value.U8(0), Effect.ARM, FLAG)
    val CONTROL_FRAME = def(0x21, Value.U8(0), Effect.ARM, FLAG)
    val CONTROL_RIDER_REQUIRED = def(0x22, Value.U8(1), Effect.ARM, FLAG)
    val MOTOR_METHOD = def(0x23, Value.U8(0), Effect.ARM, 0L..2L)
    /** 0 is not set. */
    val BOARD_BATTERY_CELLS = def(0x24, Value.U8(0), Effect.CLIENT, 1L..32L)
    val BOARD_BATTERY_CHEMISTRY = def(0x25, Value.U8(0), Effect.CLIENT, 0L..2L)
    /** In centivolts; 0 is off. */
    val BOARD_BATTERY_FLOOR = def(0x26, Value.U16(0), Effect.LIVE)
    /** Order gp, gr, gx, gv ([Gains]). */
    val CONTROL_SF_GAINS = indexed(Gains.CONTROL_SF_GAINS, Gains.DEFAULT.map { Value.I16(it) }, Effect.LIVE, I16_POSITIVE)
    val CONTROL_GAIN_MAX = indexed(0x28, Gains.DEFAULT_MAX.map { Value.I16(it) }, Effect.LIVE, I16_POSITIVE)
    /** [speed max, speed slew]; ranges per index in [Gains]. */
    val CONTROL_REFERENCE = indexed(Gains.CONTROL_REFERENCE, Gains.REFERENCE_DEFAULT.map { Value.I16(it) }, Effect.LIVE)
    val CONTROL_POS_CLAMP = def(0x2A, Value.I16(0), Effect.ARM, I16_POSITIVE)
    /** [turn max, turn slew]. */
    val CONTROL_DRIVE_TURN = indexed(0x2B, i16s(16_384, 512), Effect.ARM, I16_POSITIVE)
    /** In centivolts; 0 is off. */
    val BOARD_BATTERY_WARN = def(0x2C, Value.U16(0), Effect.LIVE)

    // Per-motor fields.
    val MOTOR_HALL_A = pin(0x40)
    val MOTOR_HALL_B = pin(0x41)
    val MOTOR_HALL_C = pin(0x42)
    val MOTOR_GATE_HI_A = pinAf(0x43)
    val MOTOR_GATE_HI_B = pinAf(0x44)
    val MOTOR_GATE_HI_C = pinAf(0x45)
    val MOTOR_GATE_LO_A = pinAf(0x46)
    val MOTOR_GATE_LO_B = pinAf(0x47)
    val MOTOR_GATE_LO_C = pinAf(0x48)
    val MOTOR_PHASE_A = pinAdc(0x49)
    val MOTOR_PHASE_B = pinAdc(0x4A)
    /** The timer's DTG byte. */
    val MOTOR_DEAD_TIME = def(0x4B, Value.U8(0), Effect.BOOT)
    /** Counts per amp; 0 is not set. */
    val MOTOR_CURRENT_CAL = def(0x4C, Value.U16(0), Effect.ARM, 100L..819L)
    /** In counts. */
    val MOTOR_NOISE_FLOOR = def(0x4D, Value.U16(20), Effect.ARM, NOISE_FLOOR)
    /** In mA. */
    val MOTOR_CURRENT_LIMIT = def(0x4E, Value.U32(15_000), Effect.ARM, CURRENT_LIMIT_MA)
    val MOTOR_DIRECTION = def(0x4F, Value.U8(0), Effect.ARM, FLAG)
    /** 0 left, 1 right. */
    val CONTROL_SIDE = def(0x50, Value.U8(0), Effect.ARM, FLAG)
    val MOTOR_ALIGN_OFFSET = def(0x51, Value.I16(0), Effect.ARM)
    /** 0 is not set. */
    val MOTOR_POLE_PAIRS = def(0x52, Value.U8(0), Effect.ARM, 1L..64L)
    /** 0 is not set. */
    val WHEEL_DIAMETER_MM = def(0x53, Value.U16(0), Effect.CLIENT, 1L..2000L)
    /** In hall steps. */
    val MOTOR_ODOMETER = def(0x54, Value.U32(0), Effect.LIVE)
    val MOTOR_GATE_TIMER = def(0x55, Value.U8(0), Effect.BOOT)
    val MOTOR_GATE_REMAP = def(0x56, Value.U8(0), Effect.BOOT)
    val MOTOR_PHASE_C = pinAdc(0x57)
    val MOTOR_CURRENT_SENSE = def(0x58, Value.U8(0), Effect.BOOT, FLAG)
    /** 0 is off. */
    val MOTOR_PEAK_TRIP_PERIODS = def(0x59, Value.U8(0), Effect.ARM)
    /** 0 is off. */
    val MOTOR_RAIL_SKIP = def(0x5A, Value.U8(0), Effect.ARM, FLAG)
    val MOTOR_DC_LINK_PIN = pinAdc(0x5B)
    val MOTOR_DC_LINK_CAL = def(0x5C, Value.U16(0), Effect.ARM)
    /** 0 is off. */
    val MOTOR_DC_LINK_LIMIT = def(0x5D, Value.U16(0), Effect.ARM)
    val MOTOR_BREAK_PIN = pinAf(0x5E)
    val MOTOR_BREAK_ENABLE = def(0x5F, Value.Bool(false), Effect.ARM, FLAG)

    /** Every scalar field by id. */
    val ALL: Map<Int, FieldDef> = listOf(
        NODE_ADDRESS, DEVICE_NAME, WIFI_SSID, WIFI_PASS, WIFI_TX_POWER, BOARD_SELF_HOLD,
        BOARD_BATTERY_PIN, BOARD_BUZZER, LED_GREEN, LED_ORANGE, LED_RED, PAD_A, PAD_B, BOARD_BUTTON,
        LINK_TX, LINK_RX, IMU_SCL_PIN, IMU_SDA_PIN, IMU_I2C, IMU_MODEL, BOARD_INPUT_POLARITY,
        IMU_REMAP, LINK_USART, LINK_REMAP, CONTROL_LEADER,
        CONTROL_MODE, CONTROL_FRAME, CONTROL_RIDER_REQUIRED, MOTOR_METHOD, BOARD_BATTERY_CELLS,
        BOARD_BATTERY_CHEMISTRY, BOARD_BATTERY_FLOOR, CONTROL_POS_CLAMP, BOARD_BATTERY_WARN,
        MOTOR_HALL_A, MOTOR_HALL_B, MOTOR_HALL_C, MOTOR_GATE_HI_A, MOTOR_GATE_HI_B, MOTOR_GATE_HI_C,
        MOTOR_GATE_LO_A, MOTOR_GATE_LO_B, MOTOR_GATE_LO_C, MOTOR_PHASE_A, MOTOR_PHASE_B,
        MOTOR_DEAD_TIME, MOTOR_CURRENT_CAL, MOTOR_NOISE_FLOOR, MOTOR_CURRENT_LIMIT, MOTOR_DIRECTION,
        CONTROL_SIDE, MOTOR_ALIGN_OFFSET, MOTOR_POLE_PAIRS, WHEEL_DIAMETER_MM, MOTOR_ODOMETER,
        MOTOR_GATE_TIMER, MOTOR_GATE_REMAP, MOTOR_PHASE_C, MOTOR_CURRENT_SENSE,
        MOTOR_PEAK_TRIP_PERIODS, MOTOR_RAIL_SKIP, MOTOR_DC_LINK_PIN, MOTOR_DC_LINK_CAL,
        MOTOR_DC_LINK_LIMIT, MOTOR_BREAK_PIN, MOTOR_BREAK_ENABLE,
    ).associateBy { it.id }

    /** Every indexed field by id. */
    val INDEXED: Map<Int, IndexedFieldDef> = listOf(
        IMU_GYRO_BIAS, IMU_AXIS_SIGN, IMU_AXIS_ROLE, ATTITUDE_LEVEL_TRIM, BOARD_BATTERY_CAL, TONE,
        CONTROL_SF_GAINS, CONTROL_GAIN_MAX, CONTROL_REFERENCE, CONTROL_DRIVE_TURN,
    ).associateBy { it.id }

    /** The type of a field id, or null for an unknown id. */
    fun typeOf(fieldId: Int): Type? = ALL[fieldId]?.type ?: INDEXED[fieldId]?.type

    /** The range a stored integer at [key] keeps, or null for a field with none beyond its type. */
    fun rangeOf(key: Key): LongRange? =
        if (key.fieldId == Gains.CONTROL_REFERENCE) {
            Gains.REFERENCE_MINIMA.getOrNull(key.index)?.let { it.toLong()..Gains.REFERENCE_MAXIMA[key.index].toLong() }
        } else ranges[key.fieldId]
}
