package com.dalvaro.remote.model

import androidx.annotation.StringRes
import com.dalvaro.remote.R
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.IndexedFieldDef
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Type

/**
 * The rows of the Setup screen, built on the [Fields] schema, and the lists of rows the setup
 * model reads and writes together.
 */
object SetupFields {
    // -- Identity --------------------------------------------------------------------------------

    val DEVICE_NAME = row(Fields.DEVICE_NAME, R.string.setup_field_device_name, Editor.Generic, SetupGroup.IDENTITY, R.string.setup_note_device_name)
    val NODE_ADDRESS = row(Fields.NODE_ADDRESS, R.string.setup_field_node_address, Editor.ReadOnly, SetupGroup.IDENTITY, R.string.setup_note_walk_owned)

    // -- Drive -----------------------------------------------------------------------------------

    val CONTROL_MODE = row(Fields.CONTROL_MODE, R.string.setup_field_control_mode, chips(0 to R.string.setup_choice_throttle, 1 to R.string.setup_choice_balance), SetupGroup.DRIVE)
    val MOTOR_METHOD = row(
        Fields.MOTOR_METHOD, R.string.setup_field_motor_method,
        chips(0 to R.string.setup_choice_six_step, 1 to R.string.setup_choice_sine, 2 to R.string.setup_choice_foc),
        SetupGroup.DRIVE, R.string.setup_note_motor_method,
    )
    val RIDER_REQUIRED = row(
        Fields.CONTROL_RIDER_REQUIRED, R.string.setup_field_rider_required,
        chips(1 to R.string.setup_choice_required, 0 to R.string.setup_choice_not_required),
        SetupGroup.DRIVE, R.string.setup_note_rider_required,
    )
    val PACK_CELLS = row(Fields.BOARD_BATTERY_CELLS, R.string.setup_field_pack_cells, range(Fields.BOARD_BATTERY_CELLS), SetupGroup.DRIVE, R.string.setup_note_pack_cells)
    val BATTERY_CHEMISTRY = row(
        Fields.BOARD_BATTERY_CHEMISTRY, R.string.setup_field_battery_chemistry,
        chips(0 to R.string.setup_choice_li_ion, 1 to R.string.setup_choice_lev50, 2 to R.string.setup_choice_lto),
        SetupGroup.DRIVE, R.string.setup_note_battery_chemistry,
    )
    val BATTERY_FLOOR = row(Fields.BOARD_BATTERY_FLOOR, R.string.setup_field_battery_floor, range(Fields.BOARD_BATTERY_FLOOR), SetupGroup.DRIVE, R.string.setup_note_battery_floor)
    val MOTOR_CURRENT_LIMIT = motor(Fields.MOTOR_CURRENT_LIMIT, 0, R.string.setup_field_current_limit, range(Fields.MOTOR_CURRENT_LIMIT), SetupGroup.DRIVE, R.string.setup_note_current_limit)
    val MOTOR_DIRECTION = motor(Fields.MOTOR_DIRECTION, 0, R.string.setup_field_motor_direction, chips(0 to R.string.setup_choice_forward, 1 to R.string.setup_choice_reverse), SetupGroup.DRIVE)

    // The machine rows: the Machine section edits them first hand; here they show with the
    // verdict of both boards.
    val CONTROL_FRAME = row(
        Fields.CONTROL_FRAME, R.string.setup_field_control_frame,
        chips(0 to R.string.setup_choice_frame_pivoting, 1 to R.string.setup_choice_frame_rigid),
        SetupGroup.DRIVE, R.string.setup_note_control_frame, advanced = true,
    )
    val CONTROL_SIDE = motor(
        Fields.CONTROL_SIDE, 0, R.string.setup_field_control_side,
        chips(0 to R.string.setup_choice_side_left, 1 to R.string.setup_choice_side_right),
        SetupGroup.DRIVE, R.string.setup_note_control_side, advanced = true,
    )
    val CONTROL_LEADER = row(
        Fields.CONTROL_LEADER, R.string.setup_field_control_leader,
        chips(1 to R.string.setup_choice_leader_yes, 0 to R.string.setup_choice_leader_no),
        SetupGroup.DRIVE, R.string.setup_note_control_leader, advanced = true,
    )

    // -- IMU -------------------------------------------------------------------------------------

    val IMU_MODEL = row(
        Fields.IMU_MODEL, R.string.setup_field_imu_model,
        chips(0 to R.string.setup_choice_imu_none, 1 to R.string.setup_choice_imu_mpu6050, 2 to R.string.setup_choice_imu_clone),
        SetupGroup.IMU,
    )

    /** The level trims, pitch then roll; the Level panel sets them. */
    val LEVEL_TRIM: List<SetupField> = flow(Fields.ATTITUDE_LEVEL_TRIM, listOf(R.string.setup_field_trim_pitch, R.string.setup_field_trim_roll), null)

    /** The sign of each chip axis, x, y and z; the Orientation panel sets them. */
    val AXIS_SIGN: List<SetupField> = flow(Fields.IMU_AXIS_SIGN, listOf(R.string.setup_field_sign_x, R.string.setup_field_sign_y, R.string.setup_field_sign_z), R.string.setup_note_axis_sign)

    /** The chip axis (1..3 for x, y, z; 0 unset) that is the pitch axis, then the one that points up. */
    val AXIS_ROLE: List<SetupField> = flow(Fields.IMU_AXIS_ROLE, listOf(R.string.setup_field_role_pitch, R.string.setup_field_role_up), R.string.setup_note_axis_role)

    /** The stored frame of the IMU: its signs and its roles. */
    val FRAME: List<SetupField> = AXIS_SIGN + AXIS_ROLE

    // -- Calibration -----------------------------------------------------------------------------

    private val VBATT_CAL = indexed(Fields.BOARD_BATTERY_CAL, listOf(R.string.setup_field_vbatt_slope, R.string.setup_field_vbatt_offset), SetupGroup.CALIBRATION, R.string.setup_note_vbatt_cal)
    private val GYRO_BIAS = indexed(Fields.IMU_GYRO_BIAS, listOf(R.string.setup_field_gyro_bias_x, R.string.setup_field_gyro_bias_y, R.string.setup_field_gyro_bias_z), SetupGroup.CALIBRATION, null, advanced = true)
    private val DEAD_TIME = motor(Fields.MOTOR_DEAD_TIME, 0, R.string.setup_field_dead_time, range(Fields.MOTOR_DEAD_TIME), SetupGroup.CALIBRATION, R.string.setup_note_dead_time, advanced = true)
    private val ALIGN_OFFSET = motor(Fields.MOTOR_ALIGN_OFFSET, 0, R.string.setup_field_align_offset, range(Fields.MOTOR_ALIGN_OFFSET), SetupGroup.CALIBRATION, null, advanced = true)
    private val ON_OFF = chips(0 to R.string.setup_choice_off, 1 to R.string.setup_choice_on)

    /** The protections of each motor; a board that doesn't store a protection's input hides it. */
    private val PROTECTIONS: List<SetupField> = (0 until 2).flatMap { m ->
        listOf(
            motor(Fields.MOTOR_PEAK_TRIP_PERIODS, m, listOf(R.string.setup_field_peak_trip_0, R.string.setup_field_peak_trip_1)[m], range(Fields.MOTOR_PEAK_TRIP_PERIODS), SetupGroup.CALIBRATION, R.string.setup_note_peak_trip, advanced = true),
            motor(Fields.MOTOR_DC_LINK_LIMIT, m, listOf(R.string.setup_field_dc_link_limit_0, R.string.setup_field_dc_link_limit_1)[m], range(Fields.MOTOR_DC_LINK_LIMIT), SetupGroup.CALIBRATION, R.string.setup_note_dc_link_limit, advanced = true),
            motor(Fields.MOTOR_BREAK_ENABLE, m, listOf(R.string.setup_field_break_enable_0, R.string.setup_field_break_enable_1)[m], ON_OFF, SetupGroup.CALIBRATION, R.string.setup_note_break_enable, advanced = true),
            motor(Fields.MOTOR_RAIL_SKIP, m, listOf(R.string.setup_field_rail_skip_0, R.string.setup_field_rail_skip_1)[m], ON_OFF, SetupGroup.CALIBRATION, R.string.setup_note_rail_skip, advanced = true),
        )
    }

    // -- Tuning ----------------------------------------------------------------------------------

    /** The gain ceilings, in the gains' order gp, gr, gx, gv. */
    private val GAIN_MAX = indexed(
        Fields.CONTROL_GAIN_MAX,
        listOf(R.string.setup_field_gain_max_gp, R.string.setup_field_gain_max_gr, R.string.setup_field_gain_max_gx, R.string.setup_field_gain_max_gv),
        SetupGroup.TUNING, R.string.setup_note_gain_max,
    )

    /** The drive bounds the Tune screen sets: position clamp, turn maximum, turn slew. */
    val DRIVE_BOUNDS: List<SetupField> = listOf(
        row(Fields.CONTROL_POS_CLAMP, R.string.tune_bound_pos_clamp, range(Fields.CONTROL_POS_CLAMP), SetupGroup.TUNING, R.string.tune_bound_pos_clamp_note),
        at(Fields.CONTROL_DRIVE_TURN, 0, R.string.tune_bound_turn_max, null, SetupGroup.TUNING, R.string.tune_bound_turn_max_note),
        at(Fields.CONTROL_DRIVE_TURN, 1, R.string.tune_bound_turn_slew, null, SetupGroup.TUNING, R.string.tune_bound_turn_slew_note),
    )

    /** What the ride needs of every motor controller, read as soon as the bus is known. */
    val MOTOR_FACTS: List<SetupField> = listOf(
        CONTROL_MODE, CONTROL_FRAME, CONTROL_LEADER, CONTROL_SIDE, RIDER_REQUIRED,
        PACK_CELLS, BATTERY_CHEMISTRY, BATTERY_FLOOR, IMU_MODEL, MOTOR_CURRENT_LIMIT,
    )

    private val IDENTITY = listOf(DEVICE_NAME, NODE_ADDRESS)

    /** Every row of a motor controller, in screen order. */
    private val MOTOR_ROWS: List<SetupField> = IDENTITY +
        listOf(CONTROL_MODE, MOTOR_METHOD, RIDER_REQUIRED, PACK_CELLS, BATTERY_CHEMISTRY, BATTERY_FLOOR, MOTOR_CURRENT_LIMIT, MOTOR_DIRECTION, CONTROL_FRAME, CONTROL_SIDE, CONTROL_LEADER) +
        listOf(IMU_MODEL) + LEVEL_TRIM + FRAME +
        VBATT_CAL + GYRO_BIAS + DEAD_TIME + ALIGN_OFFSET + PROTECTIONS +
        GAIN_MAX

    private val ALL: List<SetupField> = MOTOR_ROWS + DRIVE_BOUNDS

    /** The rows a board of [nodeClass] shows: a motor controller (class 1) all of them, any other
     *  board, or one not yet identified, its identity. */
    fun rowsFor(nodeClass: Int?): List<SetupField> = if (nodeClass == Walk.CLASS_MOTOR) MOTOR_ROWS else IDENTITY

    fun forKey(key: Key): SetupField? = ALL.firstOrNull { it.key == key }

    // -- Builders --------------------------------------------------------------------------------

    private fun row(def: FieldDef, @StringRes label: Int, editor: Editor, group: SetupGroup, @StringRes note: Int? = null, advanced: Boolean = false) =
        SetupField(def.key(), label, def, editor, group, note, advanced = advanced)

    private fun motor(def: FieldDef, m: Int, @StringRes label: Int, editor: Editor, group: SetupGroup, @StringRes note: Int? = null, advanced: Boolean = false) =
        SetupField(def.key(m), label, def, editor, group, note, motor = m, advanced = advanced)

    /** Entry [i] of an indexed field; a null [editor] takes the entry's range. */
    private fun at(def: IndexedFieldDef, i: Int, @StringRes label: Int, editor: Editor?, group: SetupGroup, @StringRes note: Int?, advanced: Boolean = false) =
        SetupField(def.at(i).key(i), label, def.at(i), editor ?: range(def.at(i), i), group, note, advanced = advanced)

    private fun indexed(def: IndexedFieldDef, labels: List<Int>, group: SetupGroup, @StringRes note: Int?, advanced: Boolean = false) =
        labels.mapIndexed { i, label -> at(def, i, label, null, group, note, advanced) }

    private fun flow(def: IndexedFieldDef, labels: List<Int>, @StringRes note: Int?) =
        labels.mapIndexed { i, label -> at(def, i, label, Editor.Flow(span(def.at(i), i)), SetupGroup.IMU, note, advanced = true) }

    private fun chips(vararg choices: Pair<Int, Int>) = Editor.Chips(choices.map { (v, label) -> Choice(v, label) })

    private fun range(def: FieldDef, index: Int = 0) = Editor.Range(span(def, index))

    /** The range the schema gives the field, else every value of its type. */
    private fun span(def: FieldDef, index: Int): LongRange =
        Fields.rangeOf(def.key(index)) ?: when (def.type) {
            Type.U8 -> 0L..0xFFL
            Type.U16 -> 0L..0xFFFFL
            Type.I16 -> Short.MIN_VALUE.toLong()..Short.MAX_VALUE.toLong()
            Type.I32 -> Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
            else -> 0L..0xFFFF_FFFFL
        }
}
