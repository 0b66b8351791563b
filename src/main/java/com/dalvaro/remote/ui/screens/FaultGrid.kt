package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvaro.remote.R
import com.dalvaro.remote.UiState
import com.dalvaro.remote.model.FaultLamp
import com.dalvaro.remote.model.SlotSide
import com.dalvaro.remote.model.Wheel
import com.dalvaro.remote.model.lampColumns
import com.dalvaro.remote.ui.theme.WarningGlyph
import com.dalvaro.remote.ui.theme.bgCode
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgFaint
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.onWarning
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.warning
import kotlinx.coroutines.launch

/** The lamp grid: rows of [lampColumns] equal-width lamps. */
@Composable
fun FaultGrid(
    state: UiState,
    onOpen: (FaultLamp) -> Unit,
    modifier: Modifier = Modifier,
) {
    val lamps = state.lamps
    val columns = lampColumns(lamps.size)
    Column(
        modifier = modifier.testTag(FAULT_GRID_TAG),
        verticalArrangement = Arrangement.spacedBy(LAMP_GAP),
    ) {
        // chunked throws unless columns is at least 1, and an empty lamp list yields no rows. With
        // 7 lamps in 3 columns the rows hold 3, 3 and 1, and the last row gets two spacers.
        for (row in lamps.chunked(columns)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(LAMP_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                for (lamp in row) {
                    Lamp(
                        state = state,
                        lamp = lamp,
                        onClick = { onOpen(lamp) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Hold the column width open for a ragged last row so a lone
                // lamp doesn't stretch to the full screen.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Is [lamp] set on any board? */
fun UiState.lit(lamp: FaultLamp): Boolean = lampWords.values.any { (it and lamp.bit) != 0 }

/** Is [lamp] set on board [address]? */
private fun UiState.litOn(lamp: FaultLamp, address: Int): Boolean =
    ((lampWords[address] ?: 0) and lamp.bit) != 0

/**
 * One lamp. Lit (or under lamp test): amber fill and rim, a warning glyph and
 * the label in onWarning ink. Dim: a bordered cell with a faint label.
 *
 * Below the label, one mark per slot; on a lit lamp the boards it is lit on
 * show bold in full ink, the others faded.
 */
@Composable
private fun Lamp(
    state: UiState,
    lamp: FaultLamp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Lamp test forces every lamp and every slot mark to the lit look, whatever lampWords holds.
    val lit = state.lampTest || state.lit(lamp)
    val shape = RoundedCornerShape(LAMP_CORNER)
    // Clip comes before background and clickable, so the fill and the press ripple both keep the
    // rounded corners.
    Column(
        modifier = modifier
            .height(LAMP_HEIGHT)
            .clip(shape)
            .background(if (lit) warning else bgCode)
            .border(1.dp, if (lit) warning else border, shape)
            .clickable(onClick = onClick)
            .testTag(lampTag(lamp)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (lit) {
                WarningGlyph(11.dp, color = onWarning)
                Spacer(Modifier.width(4.dp))
            }
            Text(
                text = lamp.label,
                color = if (lit) onWarning else fgFaint,
                style = ride(12.sp, FontWeight.Bold, letterSpacing = 0.8.sp),
            )
        }
        Spacer(Modifier.height(5.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (slot in state.slots.all) {
                val slotLit = state.lampTest || state.litOn(lamp, slot.address)
                Text(
                    text = slotLabel(slot),
                    color = when {
                        // This branch comes first, but a slot can never be lit on a dim lamp
                        // anyway, since litOn implies lit unless lamp test is on, and lamp test
                        // makes lit true.
                        !lit -> fgFaint.copy(alpha = DARK_MARK_ALPHA)
                        slotLit -> onWarning
                        else -> onWarning.copy(alpha = UNLIT_MARK_ALPHA)
                    },
                    style = ride(9.sp, if (slotLit && lit) FontWeight.Bold else FontWeight.Normal),
                )
            }
        }
    }
}

/** The test tag for one lamp: "lamp_" followed by the lamp's name in lower case. */
fun lampTag(lamp: FaultLamp): String = "lamp_${lamp.name.lowercase()}"

/** Test tag for [FaultGrid]. */
const val FAULT_GRID_TAG = "fault_grid"

private val LAMP_HEIGHT = 52.dp
private val LAMP_GAP = 8.dp
private val LAMP_CORNER = 10.dp

/** Where [lamp] is lit: "not lit", "both boards" when it is set on exactly the
 * two side-routed boards, otherwise the board names joined. */
@Composable
fun litWhere(state: UiState, lamp: FaultLamp): String {
    // Sorting gives a stable board order, because the map's iteration order says nothing about
    // address order.
    val addrs = state.lampWords.filterValues { (it and lamp.bit) != 0 }.keys.sorted()
    // This early return keeps reduce below from running on an empty list, which would throw.
    if (addrs.isEmpty()) return stringResource(R.string.lamp_not_lit)
    val slots = addrs.map { state.slots.of(it) }
    // A slot that can't be found counts as not routed by side, so "both boards" needs two
    // addresses, both mapped and both routed by side.
    return if (addrs.size == 2 && slots.all { it?.bySide == true })
        stringResource(R.string.lamp_boards_both)
    else addrs.map { boardName(state, it, false) }
        .reduce { a, b -> stringResource(R.string.lamp_boards_and, a, b) }
}

/**
 * A board's name: its side when the slot map routes it by side and it doesn't
 * hold both sides, the node label (or hex address) otherwise. [inline] picks
 * the form used inside a sentence.
 */
@Composable
@ReadOnlyComposable
fun boardName(state: UiState, address: Int, inline: Boolean): String {
    val slot = state.slots.of(address)
    return when {
        // A board holding both sides would be misnamed by one side, so it falls back to its node
        // label.
        slot != null && slot.bySide && !state.slots.both(address) -> when {
            // Any side other than LEFT reads as right.
            slot.side != SlotSide.LEFT ->
                stringResource(
                    if (inline) R.string.ride_board_right_inline else R.string.lamp_board_right,
                )
            else -> stringResource(
                if (inline) R.string.ride_board_left_inline else R.string.lamp_board_left,
            )
        }
        else -> state.nodeAt(address)?.let(::nodeLabel) ?: boardHex(address)
    }
}

/** One wheel's name: on a board with two or more motors, its side when its slot
 * is routed by side, else the board and motor number; otherwise the board's name. */
@Composable
fun wheelName(state: UiState, wheel: Wheel): String =
    if ((state.motorCounts[wheel.node] ?: 1) >= 2) {
        // A board with no motor count is taken to have one motor, so it gets the plain board name.
        val nodeLabel = state.nodeAt(wheel.node)?.let(::nodeLabel) ?: boardHex(wheel.node)
        // The first slot holding this wheel decides the name. With no such slot, the board and
        // motor number are used.
        val slot = state.slots.all.firstOrNull { it.wheel == wheel }
        when {
            slot == null || !slot.bySide -> stringResource(R.string.ride_wheel_motor, nodeLabel, wheel.motor)
            slot.side == SlotSide.LEFT -> stringResource(R.string.ride_wheel_left, nodeLabel)
            else -> stringResource(R.string.ride_wheel_right, nodeLabel)
        }
    } else boardName(state, wheel.node, false)

/** Test tag for the [LampSheet] modal. */
const val LAMP_SHEET_TAG = "lamp_sheet"

/**
 * One lamp explained in a bottom sheet: its title, where it is lit and its code,
 * then when it shows, what it blocks and how to fix it.
 *
 * The sheet opens fully expanded, with no partially expanded stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LampSheet(
    state: UiState,
    lamp: FaultLamp,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Skipping the partial stop means a drag goes straight from expanded to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag(LAMP_SHEET_TAG),
        sheetState = sheetState,
        containerColor = bgElevated,
        scrimColor = Color.Black.copy(SCRIM_ALPHA),
        dragHandle = dragHandle,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This uses the real lamp state, not lamp test, unlike the grid, so the glyph
                // shows only for an actually set bit.
                if (state.lit(lamp)) {
                    WarningGlyph(20.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Text(
                    text = stringResource(state.lampTitle(lamp)),
                    color = fg,
                    style = ride(22.sp, FontWeight.Bold),
                )
            }
            // litWhere also reads lampWords directly, so during lamp test the sheet still reports
            // where the lamp is really lit.
            Text(
                text = stringResource(R.string.lamp_where, litWhere(state, lamp), lamp.code),
                color = fgMuted,
                style = ride(14.sp),
            )
            Spacer(Modifier.height(20.dp))
            // The three sections always appear in this order: when it shows, what it blocks, how
            // to fix it.
            for ((head, body) in listOf(
                R.string.lamp_head_when to lamp.whenShows,
                R.string.lamp_head_blocks to lamp.blocks,
                R.string.lamp_head_fix to lamp.fix,
            )) {
                Text(
                    text = stringResource(head).uppercase(),
                    color = primary,
                    style = ride(11.sp, FontWeight.Bold, letterSpacing = 1.2.sp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(body),
                    color = fg,
                    style = ride(15.sp).copy(lineHeight = 21.sp),
                )
                Spacer(Modifier.height(16.dp))
            }
            // The sheet animates out before onDismiss runs, so the caller removes it only after
            // the slide. invokeOnCompletion fires on cancellation too, so onDismiss still runs if
            // the scope is cancelled.
            TextButton(
                onClick = { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() } },
                modifier = Modifier.align(Alignment.End),
                content = lampCloseText,
            )
        }
    }
}

/**
 * This alpha is applied to the faint ink of marks on a dim lamp.
 */
private const val DARK_MARK_ALPHA = 0.5f
/**
 * This alpha fades the onWarning ink for boards that a lit lamp is not set on.
 */
private const val UNLIT_MARK_ALPHA = 0.35f
private const val SCRIM_ALPHA = 0.6f
