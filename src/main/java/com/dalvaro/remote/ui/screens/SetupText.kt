/*
 * Maps Setup notices, blocked reasons and write states to string resources. noticeText resolves
 * the text inside composition. blockedText and writeFailureText return resource ids, so callers
 * must resolve those ids themselves and supply any format arguments. Every when here has no else,
 * so a new notice, reason, state or refusal stops the build until it has a string.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlalin.protocol.config.CfgRefusal
import com.ixlalin.protocol.imu.Orientation
import com.dalvaro.remote.Blocked
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupNotice
import com.dalvaro.remote.WriteState

/** The text of a Setup notice. */
@Composable
fun noticeText(notice: SetupNotice): String = stringResource(
    when (notice) {
        is SetupNotice.CheckRefused -> R.string.setup_notice_check_refused
        is SetupNotice.CheckUnavailable -> blockedText(notice.reason)
        is SetupNotice.LevelUnavailable -> blockedText(notice.reason)
        is SetupNotice.LeaderUnread -> R.string.setup_notice_leader_unread
        is SetupNotice.BusUnread -> R.string.setup_notice_bus_unread
        is SetupNotice.OutOfRange -> R.string.setup_notice_out_of_range
        is SetupNotice.FrameRefused -> when (notice.refusal) {
            // Each frame refusal gets its own message; a mirrored refusal here matches the
            // mirrored line storedText shows for stored values.
            Orientation.Refusal.ROLES -> R.string.setup_notice_roles
            Orientation.Refusal.MIRRORED -> R.string.setup_notice_mirrored
            Orientation.Refusal.NOT_A_SIGN -> R.string.setup_notice_not_a_sign
        }
    },
)

/**
 * Check and level notices share these reasons, so a given reason reads the same whichever action
 * was blocked.
 */
private fun blockedText(reason: Blocked): Int = when (reason) {
    Blocked.NO_TELEMETRY -> R.string.setup_notice_no_telemetry
    Blocked.NOT_READ -> R.string.setup_notice_not_read
    Blocked.AWAITING_ARM -> R.string.setup_notice_awaiting_arm
    Blocked.AWAITING_RESTART -> R.string.setup_notice_awaiting_restart
}

/** The string of a write that did not land as written; a mismatch's takes the wanted and the stored value. */
fun writeFailureText(state: WriteState): Int = when (state) {
    // Every state maps to a string, including Sending and Written, not only the failures.
    WriteState.NotSent -> R.string.setup_write_not_sent
    WriteState.Sending -> R.string.setup_writing
    WriteState.Written -> R.string.setup_write_written
    WriteState.Skipped -> R.string.setup_write_skipped
    WriteState.Garbled -> R.string.setup_write_garbled
    is WriteState.Mismatch -> R.string.setup_write_mismatch
    WriteState.Unanswered -> R.string.setup_write_unanswered
    WriteState.SlotBusy -> R.string.setup_write_slot_busy
    is WriteState.Refused -> when (state.refusal) {
        // Each CfgRefusal value has its own string, so the notice tells the rider which refusal
        // came back.
        CfgRefusal.BAD -> R.string.setup_write_refused_bad
        CfgRefusal.UNKNOWN_KEY -> R.string.setup_write_refused_unknown
        CfgRefusal.TYPE_MISMATCH -> R.string.setup_write_refused_type
        CfgRefusal.STORE_ERR -> R.string.setup_write_refused_store
        CfgRefusal.ARMED -> R.string.setup_write_refused_armed
        CfgRefusal.NO_SPACE -> R.string.setup_write_refused_no_space
        CfgRefusal.COMMIT_FAILED -> R.string.setup_write_refused_commit
        CfgRefusal.SECRET -> R.string.setup_write_refused_secret
    }
}
