package com.dalvaro.remote.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Key
import com.dalvaro.remote.R
import com.dalvaro.remote.TuneNotice
import com.dalvaro.remote.model.SetupFields
import java.util.Locale

// Pure helpers + the [TuneNotice] → text map for the Tune screen. A refusal is data
// (a notice line), never an exception.

/** Back-off percentages per gain: gp 75%, gr 65%; gx/gv have none. */
internal val GAIN_BACK_OFF_PERCENTS = listOf<Int?>(75, 65, null, null)

/** Gain names, used as row-label fallbacks. */
internal val GAIN_NAMES = listOf("gp", "gr", "gx", "gv")

/** Unit string per gain. */
internal val GAIN_UNITS = listOf(
  R.string.tune_gain_gp_unit,
  R.string.tune_gain_gr_unit,
  R.string.tune_gain_gx_unit,
  R.string.tune_gain_gv_unit,
)

/** Back-off safe value: `percent`% of the staged value, round half up, clamped into
 *  `0..max` (a negative max clamps to 0). */
internal fun gainBackedOff(staged: Int, percent: Int, max: Int): Int =
  (((staged.toLong() * percent + 50) / PERCENT).toInt()).coerceIn(0, max.coerceAtLeast(0))

/** The slider ceilings: the board may advertise a smaller span than these. */
internal val GAIN_SLIDER_SPANS = listOf(8000, 5000, 500, 3000)

/** Step size per gain. */
internal val GAIN_STEPS = listOf(50, 10, 5, 10)

/** The slider top for gain [index]: its ceiling, or the board's max if that is smaller. */
internal fun gainSliderTop(index: Int, boardMax: Int): Int =
  minOf(GAIN_SLIDER_SPANS[index], boardMax)

/** `value + delta` clamped into `0..max`. */
internal fun gainStepped(value: Int, delta: Int, max: Int): Int =
  (value + delta).coerceIn(0, max.coerceAtLeast(0))

/** Reference names, used as row-label fallbacks. */
internal val REFERENCE_NAMES = listOf("speed_max", "speed_slew")

/** One-line, user-facing text for a [TuneNotice]. */
@Composable
internal fun tuneNoticeText(n: TuneNotice): String = when (n) {
  TuneNotice.SaveWhileArmed -> stringResource(R.string.tune_notice_save_armed)
  TuneNotice.BoundWhileArmed -> stringResource(R.string.tune_notice_bound_armed)
  is TuneNotice.BoundOutOfRange ->
    stringResource(R.string.tune_notice_bound_range, n.key.rowLabel())
  is TuneNotice.BoardRefused -> {
    // Refusal kinds other than BAD and UNKNOWN_KEY share one generic message.
    val reason = when (n.refusal) {
      CfgRefusal.BAD -> R.string.tune_notice_refused_bad
      CfgRefusal.UNKNOWN_KEY -> R.string.tune_notice_refused_unknown
      else -> R.string.tune_notice_refused_other
    }
    // The row label fills the message's placeholder.
    stringResource(reason, n.key.rowLabel())
  }
  is TuneNotice.Mismatch -> stringResource(
    R.string.tune_notice_mismatch,
    n.key.rowLabel(), n.wrote.toString(), n.echoed?.toString() ?: "?",
  )
  is TuneNotice.Unanswered -> stringResource(R.string.tune_notice_unanswered, n.key.rowLabel())
  is TuneNotice.Garbled -> stringResource(R.string.tune_notice_garbled, n.key.rowLabel())
  // These notices carry no key, so their messages have no row label.
  TuneNotice.SlotBusy -> stringResource(R.string.tune_notice_slot_busy)
  TuneNotice.NotAttached -> stringResource(R.string.tune_notice_not_attached)
}

// The field's label if it is a drive bound, else the gain/reference name, else the raw key.
@Composable
private fun Key.rowLabel(): String =
  SetupFields.DRIVE_BOUNDS.firstOrNull { it.key == this }?.let { stringResource(it.label) }
    ?: when (fieldId) {
      // Field 39 rows index GAIN_NAMES. An index past the list yields null, so the label falls
      // back to the key's toString().
      Gains.CONTROL_SF_GAINS -> GAIN_NAMES.getOrNull(index)
      // Field 41 rows index REFERENCE_NAMES, with the same toString() fallback when the index is
      // out of range.
      Gains.CONTROL_REFERENCE -> REFERENCE_NAMES.getOrNull(index)
      else -> null
    } ?: toString()

// Milliseconds as seconds with one decimal, rounded up to the next tenth.
private const val TENTHS_PER_S = 10L
private const val MS_PER_TENTH = 100L
internal fun seconds(ms: Long): String {
  // Ceiling division by 100 ms, assuming ms is not negative: 1 gives 1 tenth ("0.1"), 1500 gives
  // 15 ("1.5"), and 1501 gives 16 ("1.6").
  val tenths = (ms + MS_PER_TENTH - 1) / MS_PER_TENTH
  // Locale.ROOT keeps the digits ASCII whatever the device locale is. The dot is literal, so the
  // output never uses a comma.
  return String.format(Locale.ROOT, "%d.%d", tenths / TENTHS_PER_S, tenths % TENTHS_PER_S)
}

private const val PERCENT = 100L
