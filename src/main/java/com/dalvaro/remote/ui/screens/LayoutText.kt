package com.dalvaro.remote.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.store.Names
import com.ixlalin.protocol.store.NO_PORT
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.LayoutNotice
import com.dalvaro.remote.R
import com.dalvaro.remote.model.LayoutRows

/**
 * Display strings for decoded layout values and changes. Both sides of a difference are formatted
 * independently and read straight from the typed [Value], so pins get their port letter and any value
 * that cannot be translated still has something to show.
 */
internal fun pinName(
    port: Int,
    pin: Int,
): String = "P${'A' + port}$pin"

/**
 * The display text for one layout [value]. Pins render with their port letter and the AF/ADC extras;
 * the raw scalars render as their number. `null` means "a form without any text to translate", so the
 * caller can fall back to the typed rendering.
 */
internal fun valueText(
    value: Value,
    chip: Chip?,
): String? =
    when (value) {
        is Value.Pin -> pinName(value.port, value.pin)
        is Value.PinAf -> pinName(value.port, value.pin) + if (chip?.remaps == true) "" else " AF${value.af}"
        is Value.PinAdc -> pinName(value.port, value.pin) + " ADC${value.adc}"
        is Value.U8 -> value.v.toString()
        is Value.U16 -> value.v.toString()
        else -> null
    }

/** True when [value] is the sentinel for an absent pin, which the view renders with the absent label. */
private fun isAbsentPin(value: Value): Boolean =
    when (value) {
        is Value.Pin -> value.port == NO_PORT
        is Value.PinAf -> value.port == NO_PORT
        is Value.PinAdc -> value.port == NO_PORT
        else -> false
    }

/** The display text for one layout [value]; missing values and absent pins read as the absent label. */
@Composable
fun layoutValueText(
    value: Value?,
    chip: Chip?,
): String =
    if (value == null || isAbsentPin(value)) {
        // Missing values and the port-0xFF sentinel share this label, so an absent pin is never
        // passed to pinName and shown as a port letter.
        stringResource(R.string.layout_absent)
    } else {
        // valueText gives null for forms it has no text for; the typed value's toString keeps such
        // a side from showing up blank.
        valueText(value, chip) ?: value.toString()
    }

/** The human label for [slot], falling back to the raw key for a function this app does not name. */
@Composable
fun layoutFieldLabel(slot: LayoutSlot): String = LayoutRows.forSlot(slot)?.let { stringResource(it.label) } ?: slot.key.toString()

/** One clause of a layout difference: the field label and both values, using the chip to name the pins. */
@Composable
fun layoutDeltaLine(
    slot: LayoutSlot,
    from: Value?,
    to: Value?,
    chip: Chip?,
): String =
    stringResource(
        R.string.layout_delta_line,
        layoutFieldLabel(slot),
        layoutValueText(from, chip),
        layoutValueText(to, chip),
    )

/** One-line, user-facing text for a [LayoutNotice]; fields are named by their path, which tells
 *  the motors apart. */
@Composable
fun layoutNoticeText(
    n: LayoutNotice,
    chip: Chip?,
): String =
    when (n) {
        LayoutNotice.ChipUnknown -> stringResource(R.string.layout_notice_chip_unknown)
        is LayoutNotice.Garbled -> stringResource(R.string.layout_notice_garbled, Names.pathOf(n.key))
        is LayoutNotice.Unanswered -> stringResource(R.string.layout_notice_unanswered, Names.pathOf(n.key))
        is LayoutNotice.Mismatch -> stringResource(
            R.string.layout_notice_mismatch,
            Names.pathOf(n.key),
            layoutValueText(n.wrote, chip),
            layoutValueText(n.stored, chip),
        )
        is LayoutNotice.CheckRefused -> stringResource(R.string.layout_notice_check_refused, n.refusal.msg)
        is LayoutNotice.BoardChanged -> stringResource(R.string.layout_notice_board_changed, boardHex(n.previous))
        is LayoutNotice.BoardRefused ->
            stringResource(R.string.layout_notice_refused, Names.pathOf(n.key), n.refusal.name)
        LayoutNotice.ReadOnlyWhileArmed -> stringResource(R.string.layout_notice_armed)
        LayoutNotice.SlotBusy -> stringResource(R.string.layout_notice_slot_busy)
        LayoutNotice.NotAttached -> stringResource(R.string.layout_notice_not_attached)
        LayoutNotice.NotRead -> stringResource(R.string.layout_not_read)
    }
