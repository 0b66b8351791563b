package com.dalvaro.remote.model

import androidx.annotation.StringRes
import com.dalvaro.remote.R
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.store.FieldDef
import com.ixlalin.protocol.store.Fields

/**
 * The rows of the Layout screen: the layout fields the screen names, with their label, the
 * group they sit in and an optional caption. Layout fields without a row (the links, the remaps)
 * are still read and checked, but not shown.
 */
object LayoutRows {
    /** The sections of the Layout screen; the motor section repeats per motor. */
    enum class Group { BOARD, IMU, MOTOR }

    /** One named field. [choices] lists the values of a field picked by name rather than pin. */
    data class Row(
        val def: FieldDef,
        @StringRes val label: Int,
        val group: Group,
        @StringRes val note: Int? = null,
        val choices: List<Choice> = emptyList(),
    )

    private val ROWS: List<Row> = listOf(
        Row(Fields.BOARD_SELF_HOLD, R.string.layout_field_self_hold, Group.BOARD, R.string.layout_note_self_hold),
        Row(Fields.BOARD_BATTERY_PIN, R.string.layout_field_vbatt, Group.BOARD),
        Row(Fields.BOARD_BUZZER, R.string.layout_field_buzzer, Group.BOARD),
        Row(Fields.LED_GREEN, R.string.layout_field_led_green, Group.BOARD),
        Row(Fields.LED_ORANGE, R.string.layout_field_led_orange, Group.BOARD),
        Row(Fields.LED_RED, R.string.layout_field_led_red, Group.BOARD),
        Row(Fields.PAD_A, R.string.layout_field_pad_a, Group.BOARD),
        Row(Fields.PAD_B, R.string.layout_field_pad_b, Group.BOARD),
        Row(Fields.BOARD_BUTTON, R.string.layout_field_button, Group.BOARD),
        Row(Fields.IMU_SCL_PIN, R.string.layout_field_imu_scl, Group.IMU, R.string.layout_note_imu),
        Row(Fields.IMU_SDA_PIN, R.string.layout_field_imu_sda, Group.IMU),
        Row(Fields.IMU_I2C, R.string.layout_field_imu_i2c, Group.IMU),
        Row(
            Fields.IMU_MODEL, R.string.layout_field_imu_model, Group.IMU,
            choices = listOf(
                Choice(0, R.string.layout_choice_imu_none),
                Choice(1, R.string.layout_choice_imu_mpu6050),
                Choice(2, R.string.layout_choice_imu_clone),
            ),
        ),
        Row(Fields.MOTOR_HALL_A, R.string.layout_field_hall_a, Group.MOTOR, R.string.layout_note_halls),
        Row(Fields.MOTOR_HALL_B, R.string.layout_field_hall_b, Group.MOTOR),
        Row(Fields.MOTOR_HALL_C, R.string.layout_field_hall_c, Group.MOTOR),
        Row(Fields.MOTOR_GATE_HI_A, R.string.layout_field_gate_hi_a, Group.MOTOR, R.string.layout_note_gates),
        Row(Fields.MOTOR_GATE_HI_B, R.string.layout_field_gate_hi_b, Group.MOTOR),
        Row(Fields.MOTOR_GATE_HI_C, R.string.layout_field_gate_hi_c, Group.MOTOR),
        Row(Fields.MOTOR_GATE_LO_A, R.string.layout_field_gate_lo_a, Group.MOTOR),
        Row(Fields.MOTOR_GATE_LO_B, R.string.layout_field_gate_lo_b, Group.MOTOR),
        Row(Fields.MOTOR_GATE_LO_C, R.string.layout_field_gate_lo_c, Group.MOTOR),
        Row(Fields.MOTOR_GATE_TIMER, R.string.layout_field_gate_timer, Group.MOTOR),
        Row(Fields.MOTOR_DEAD_TIME, R.string.layout_field_dead_time, Group.MOTOR, R.string.layout_note_dead_time),
        Row(Fields.MOTOR_PHASE_A, R.string.layout_field_phase_a, Group.MOTOR, R.string.layout_note_phase),
        Row(Fields.MOTOR_PHASE_B, R.string.layout_field_phase_b, Group.MOTOR),
        Row(Fields.MOTOR_PHASE_C, R.string.layout_field_phase_c, Group.MOTOR),
        Row(Fields.MOTOR_DC_LINK_PIN, R.string.layout_field_dc_link, Group.MOTOR, R.string.layout_note_dc_link),
        Row(Fields.MOTOR_BREAK_PIN, R.string.layout_field_break, Group.MOTOR, R.string.layout_note_break),
    )

    /** The row for [slot], or null for a layout field the screen does not name. */
    fun forSlot(slot: LayoutSlot): Row? = ROWS.find { it.def.id == slot.def.id }
}
