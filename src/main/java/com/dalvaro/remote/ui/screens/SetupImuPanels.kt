/*
 * Draws the IMU panels of the Setup screen: a Level panel with live pitch and roll, a mounting
 * panel, and a two-step rotation check. The mounting panel shows what the board stores and offers
 * chips for face and heading. None of these composables holds state of its own; each reads
 * SetupState and TelemetryUi and sends every change through SetupActions. A chip therefore shows
 * as picked only once state.intendedPose reflects the editFrame call. Face and heading enums map
 * to string resources through exhaustive whens, and the tag helpers build test tags from enum
 * names.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixlalin.protocol.imu.Orientation
import com.dalvaro.remote.CheckResult
import com.dalvaro.remote.R
import com.dalvaro.remote.SetupActions
import com.dalvaro.remote.SetupState
import com.dalvaro.remote.model.TelemetryUi
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary

/**
 * Test tags for the Level button and the two check-step buttons.
 */
const val SETUP_LEVEL_TAG = "setup_level"
const val SETUP_CHECK_LEVEL_TAG = "setup_check_level"
const val SETUP_CHECK_LEAN_TAG = "setup_check_lean"

/** Tag of the chip of one mounting face, or of one heading within the picked face. */
fun setupFaceTag(face: Orientation.Face): String = "setup_face_${face.name}"
/**
 * Tags are built from the enum name, so HeadingFORWARD gives "setup_heading_FORWARD". Renaming an
 * enum entry changes its tag.
 */
fun setupHeadingTag(heading: Orientation.Heading): String = "setup_heading_${heading.name}"

/** The live attitude and the Level button, which adds it to the stored trims. */
@Composable
fun Level(state: SetupState, editable: Boolean, ui: TelemetryUi, actions: SetupActions) {
    Panel {
        PanelTitle(R.string.setup_level_title)
        Caption(R.string.setup_level_body)
        // Shows the attitude right now, above the button that stores it as level.
        Attitude(ui)
        // setLevel takes no arguments, so the figures shown above are not passed to it.
        OutlinedButton(
            onClick = actions::setLevel,
            modifier = Modifier.testTag(SETUP_LEVEL_TAG),
            enabled = editable,
            content = SetupImuPanelsLabels.levelButtonLabel,
        )
    }
}

@Composable
private fun Attitude(ui: TelemetryUi) {
    // With no telemetry state there are no angles, so a placeholder caption takes their place.
    // Otherwise each angle is formatted to one decimal, for example 3.14159 as "3.1". Because the
    // default locale is used, the separator may be a comma.
    if (!ui.hasState) Caption(R.string.setup_attitude_none)
    else Caption(R.string.setup_attitude_now, listOf("%.1f".format(ui.pitchDegrees), "%.1f".format(ui.rollDegrees)))
}

/**
 * How the board is mounted: what it stores, and a pick of face and heading that writes the
 * matching signs and roles.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrientationPanel(state: SetupState, editable: Boolean, ui: TelemetryUi, actions: SetupActions) {
    // A pose being written shows as picked at once.
    val picked = state.intendedPose
    Panel {
        PanelTitle(R.string.setup_orientation_title)
        Caption(R.string.setup_orientation_body)
        Text(stringResource(R.string.setup_orientation_stored), color = fg, style = MaterialTheme.typography.titleSmall)
        Text(storedText(state), color = fgMuted)
        // This note appears only when roles are unread, even if signs were read. In either case
        // storedText already reports the stored value as unread.
        if (state.storedRoles == null) Caption(R.string.setup_orientation_roles_unread)
        Text(stringResource(R.string.setup_pose_face_title), color = fg, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per face, in enum order. A tap never writes directly; it calls editFrame
            // with a pose taken from Orientation.POSES. When nothing is picked, picked?.heading is
            // null and matches no pose, so the face's first pose is used. POSES must hold at least
            // one pose for every face, because first throws otherwise.
            Orientation.Face.entries.forEach { face ->
                FilterChip(
                    selected = picked?.face == face,
                    // A new face keeps the heading where that face has it, else takes its first pose.
                    onClick = {
                        val pose = Orientation.POSES.firstOrNull { it.face == face && it.heading == picked?.heading }
                            ?: Orientation.POSES.first { it.face == face }
                        actions.editFrame(pose.roles, pose.signs)
                    },
                    label = { Text(stringResource(faceText(face))) },
                    modifier = Modifier.testTag(setupFaceTag(face)),
                    enabled = editable,
                )
            }
        }
        // Heading chips appear only once a face is picked, and list only that face's poses, so
        // they change whenever the face does.
        if (picked != null) {
            Text(stringResource(R.string.setup_pose_heading_title), color = fg, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected only when its whole pose equals picked, not just its heading.
                Orientation.POSES.filter { it.face == picked.face }.forEach { pose ->
                    FilterChip(
                        selected = pose == picked,
                        onClick = { actions.editFrame(pose.roles, pose.signs) },
                        label = { Text(stringResource(headingText(pose.heading))) },
                        modifier = Modifier.testTag(setupHeadingTag(pose.heading)),
                        enabled = editable,
                    )
                }
            }
            Caption(R.string.setup_orientation_family)
        }
        // Shown while a frame write is in flight. The chips stay enabled or disabled by editable
        // alone.
        if (state.frameWriting) {
            Text(stringResource(R.string.setup_frame_writing), color = primary, modifier = Modifier.testTag(SETUP_FRAME_WRITING_TAG))
        }
        Caption(R.string.setup_orientation_runs)
    }
}

/** What the stored signs and roles describe. */
@Composable
private fun storedText(state: SetupState): String {
    val signs = state.storedSigns
    val roles = state.storedRoles
    val pose = state.storedPose
    // The order decides the text. Unread comes first, then a recognised pose by name, then
    // all-zero roles as unset, then mirrored, and anything else is custom. So a stored pose with
    // all-zero roles still shows its name.
    return when {
        signs == null || roles == null -> stringResource(R.string.setup_orientation_stored_unread)
        pose != null -> stringResource(R.string.setup_orientation_stored_as, poseName(pose))
        // all is true on an empty collection, so empty roles also read as unset.
        roles.all { it == 0 } -> stringResource(R.string.setup_orientation_unset)
        // Only a MIRRORED result from check changes the text; any other result falls through to
        // custom.
        Orientation.check(signs, roles) == Orientation.Refusal.MIRRORED -> stringResource(R.string.setup_orientation_mirrored)
        else -> stringResource(R.string.setup_orientation_stored_as, stringResource(R.string.setup_pose_custom))
    }
}

/**
 * The face and heading texts are each resolved first, then filled into setup_pose_name in that
 * order.
 */
@Composable
private fun poseName(pose: Orientation.Pose): String =
    stringResource(R.string.setup_pose_name, stringResource(faceText(pose.face)), stringResource(headingText(pose.heading)))

/**
 * An exhaustive when with no else, so a new Face entry stops the build until it gets a string.
 */
private fun faceText(face: Orientation.Face): Int = when (face) {
    Orientation.Face.COMPONENT_UP -> R.string.setup_face_component_up
    Orientation.Face.COMPONENT_DOWN -> R.string.setup_face_component_down
    Orientation.Face.FORWARD_EDGE_DOWN -> R.string.setup_face_forward_edge_down
    Orientation.Face.REAR_EDGE_DOWN -> R.string.setup_face_rear_edge_down
    Orientation.Face.LEFT_EDGE_DOWN -> R.string.setup_face_left_edge_down
    Orientation.Face.RIGHT_EDGE_DOWN -> R.string.setup_face_right_edge_down
}

/**
 * Also exhaustive, so a new Heading entry needs its own string.
 */
private fun headingText(heading: Orientation.Heading): Int = when (heading) {
    Orientation.Heading.FORWARD -> R.string.setup_heading_forward
    Orientation.Heading.BACK -> R.string.setup_heading_back
    Orientation.Heading.LEFT -> R.string.setup_heading_left
    Orientation.Heading.RIGHT -> R.string.setup_heading_right
    Orientation.Heading.REAR -> R.string.setup_heading_rear
    Orientation.Heading.COMPONENT -> R.string.setup_heading_component
}

/** The two steps of the rotation check, level then forward lean, each with its result. */
@Composable
fun RotationCheckPanel(state: SetupState, ui: TelemetryUi, actions: SetupActions) {
    // Each step's result is null until that step has run.
    val check = state.rotationCheck
    Panel {
        PanelTitle(R.string.setup_check_title)
        Caption(R.string.setup_check_body)
        // The blocked caption only informs. The check buttons have no enabled flag, so refusing a
        // run is left to the actions.
        if (state.storedFrameUnsafe || !ui.hasState) Caption(R.string.setup_check_blocked)
        CheckStep(R.string.setup_check_level, R.string.setup_check_level_hint, check.level, SETUP_CHECK_LEVEL_TAG, actions::checkLevel)
        CheckStep(R.string.setup_check_lean, R.string.setup_check_lean_hint, check.forwardLean, SETUP_CHECK_LEAN_TAG, actions::checkForwardLean)
    }
}

@Composable
private fun CheckStep(label: Int, hint: Int, result: CheckResult?, tag: String, run: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = run, modifier = Modifier.testTag(tag)) { Text(stringResource(label)) }
        Text(
            stringResource(
                when (result) {
                    // A null result means this step has not run yet; only PASS gets the primary
                    // color.
                    null -> R.string.setup_check_not_run
                    CheckResult.PASS -> R.string.setup_check_pass
                    CheckResult.FAIL -> R.string.setup_check_fail
                    CheckResult.INCONCLUSIVE -> R.string.setup_check_inconclusive
                },
            ),
            color = if (result == CheckResult.PASS) primary else fgMuted,
        )
    }
    // The hint is emitted after the Row, so it goes into the caller's column below the button and
    // result.
    Caption(hint)
}
