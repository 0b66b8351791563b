/*
 * Draws the connection screen as stateless Compose UI: every value arrives as a parameter and
 * every user action leaves through a callback, so the caller owns scanning, connecting and the
 * chosen board. ConnectScreen works out a target label and an idle flag from the inputs. It then
 * lays out a status indicator, a status line and the action button, and, only while idle, the
 * board picker and a free-text device name field. The same ConnectionState drives three separate
 * branchings (StatusIndicator, ConnectActions and statusLabel), so a new state must be handled in
 * each of them.
 */
package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalvaro.remote.R
import com.dalvaro.remote.ble.ScanCandidate
import com.dalvaro.remote.ble.SelectedBoard
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.ui.theme.bgElevated
import com.dalvaro.remote.ui.theme.border
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted
import com.dalvaro.remote.ui.theme.primary
import com.dalvaro.remote.ui.theme.WarningGlyph

/**
 * Connection screen — scan / connect / disconnect, and an explicit board
 * picker.
 */
@Suppress("LongParameterList")
@Composable
fun ConnectScreen(
    connectionState: ConnectionState,
    deviceName: String,
    selectedBoard: SelectedBoard?,
    findingBoards: Boolean,
    boardsSeen: List<ScanCandidate>,
    onFindBoards: () -> Unit,
    onStopFindingBoards: () -> Unit,
    onSelectBoard: (ScanCandidate) -> Unit,
    onDeviceNameChange: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A pinned board names the target; otherwise the typed device name does.
    val target = selectedBoard?.name ?: selectedBoard?.address ?: deviceName
    // These three states are exactly the ones for which ConnectActions offers Connect/Scan, so the
    // pairing controls below show up together with that button and disappear once any attempt
    // starts.
    val idle = connectionState == ConnectionState.DISCONNECTED ||
        connectionState == ConnectionState.ERROR ||
        connectionState == ConnectionState.ATTACH_FAILED

    // The column scrolls because the picker adds one row per entry in boardsSeen, and a long list
    // would otherwise push the name field off screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.connect_title),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(32.dp))

        StatusIndicator(connectionState)

        Spacer(Modifier.height(16.dp))
        // target is passed as a format argument to every status string; Android's formatting
        // ignores an argument that a given string has no placeholder for.
        Text(
            text = stringResource(statusLabel(connectionState), target),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(24.dp))
        // Whether a board is pinned is derived here from selectedBoard being non-null, which
        // decides between the connect-to and scan labels inside ConnectActions.
        ConnectActions(connectionState, target, selectedBoard != null, onConnect, onDisconnect)

        // Pairing options are only offered while idle (disconnected or failed).
        if (idle) {
            Spacer(Modifier.height(24.dp))
            // Only the pinned board's address is passed down, because rows are matched to the
            // selection by address, not by name.
            BoardPicker(findingBoards, boardsSeen, selectedBoard?.address, onFindBoards, onStopFindingBoards, onSelectBoard)

            Spacer(Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.connect_by_name_caption),
                color = fgMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            DeviceNameField(deviceName, onDeviceNameChange)
        }
    }
}

/** The explicit board picker: start/stop finding, the live list, pick one. */
@Composable
private fun BoardPicker(
    finding: Boolean,
    seen: List<ScanCandidate>,
    selectedAddress: String?,
    onFindBoards: () -> Unit,
    onStopFindingBoards: () -> Unit,
    onSelectBoard: (ScanCandidate) -> Unit,
) {
    // A single full-width button toggles between starting and stopping the search according to
    // finding, so both actions never show at the same time.
    if (finding) {
        OutlinedButton(onClick = onStopFindingBoards, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(R.string.connect_stop_find))
        }
    } else {
        OutlinedButton(onClick = onFindBoards, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(R.string.connect_find_boards))
        }
    }
    Spacer(Modifier.height(12.dp))

    // With no candidates the picker shows one message and stops: "finding" while a search runs,
    // "nothing seen" otherwise.
    if (seen.isEmpty()) {
        Text(
            text = stringResource(
                if (finding) R.string.connect_finding else R.string.connect_nothing_seen,
            ),
            color = fgMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The early return skips the row loop, which would draw nothing anyway for an empty list.
        return
    }

    for (candidate in seen) {
        // The match ignores case, so a selection stored as "aa:bb:cc:dd:ee:ff" still marks the row
        // showing "AA:BB:CC:DD:EE:FF". With no selection (null), no row is marked.
        val picked = selectedAddress != null &&
            candidate.address.equals(selectedAddress, ignoreCase = true)
        // Each click lambda captures its own loop candidate, so tapping a row reports that row's
        // board.
        BoardRow(
            board = candidate,
            picked = picked,
            onClick = { onSelectBoard(candidate) },
        )
        Spacer(Modifier.height(8.dp))
    }
}

/** One row in the board picker — a name plus the address that names it for certain. */
@Composable
private fun BoardRow(
    board: ScanCandidate,
    picked: Boolean,
    onClick: () -> Unit,
) {
    // A picked row differs from the others only by its primary-coloured border and the picked
    // label; the whole surface is the click target.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = bgElevated,
        border = BorderStroke(1.dp, if (picked) primary else border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name and address column all the width that is left, which
            // pushes the picked label and signal strength to the trailing edge.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = board.displayName ?: stringResource(R.string.connect_unnamed_board),
                    color = fg,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = board.address,
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The picked label is added only for the selected row, so unselected rows have one
            // fewer item in the Row.
            if (picked) {
                Text(
                    text = stringResource(R.string.connect_board_picked),
                    color = primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // rssi is nullable; when a candidate carries no signal reading, the row simply leaves
            // that text out rather than showing a placeholder.
            board.rssi?.let { rssi ->
                Text(
                    text = stringResource(R.string.connect_rssi, rssi),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Free-text fallback: link with a board by advertised name instead of picking
 * from the scan list.
 */
@Composable
private fun DeviceNameField(
    deviceName: String,
    onDeviceNameChange: (String) -> Unit,
) {
    // Local copy of the text, reset whenever deviceName changes.
    var text by remember(deviceName) { mutableStateOf(deviceName) }
    // The local text is updated before the callback, so the field shows each keystroke even if the
    // caller does not pass the new name back.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onDeviceNameChange(it)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(R.string.connect_device_name_label)) },
        singleLine = true,
    )
}

/**
 * The connection-state indicator: spinner while handshaking, an error glyph on
 * failure, otherwise a dot (primary once connected, outline colour when idle).
 */
@Composable
private fun StatusIndicator(
    state: ConnectionState,
) {
    // The conditions do not overlap, so their order does not change the result. Any state not
    // named in the first two branches, DISCONNECTED included, falls through to the plain dot.
    when {
        // SCANNING counts as in-progress here along with CONNECTING and ATTACHING, which matches
        // the Disconnect button ConnectActions shows for the same three states.
        state == ConnectionState.SCANNING ||
            state == ConnectionState.CONNECTING ||
            state == ConnectionState.ATTACHING -> CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = primary,
        )
        state == ConnectionState.ERROR || state == ConnectionState.ATTACH_FAILED -> WarningGlyph(
            size = 48.dp,
            modifier = Modifier.testTag(CONNECT_FAILED_GLYPH_TAG),
        )
        else -> {
            // Only CONNECTED gets the primary colour; an idle, disconnected screen shows the theme
            // outline colour.
            val color =
                if (state == ConnectionState.CONNECTED) primary else MaterialTheme.colorScheme.outline
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = color,
                content = {},
            )
        }
    }
}

/**
 * The action button: Connect/Scan when idle, Disconnect whenever the link is
 * held or being established. The idle label names the pinned board, or the
 * device name when none is pinned.
 */
@Composable
private fun ConnectActions(
    state: ConnectionState,
    targetLabel: String,
    pinned: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // Connect/Scan is shown for the same three states that ConnectScreen treats as idle. Every
    // other state wires the button to onDisconnect, so that callback also serves to abandon a scan
    // or a connection attempt still in progress.
    when (state) {
        ConnectionState.DISCONNECTED,
        ConnectionState.ERROR,
        ConnectionState.ATTACH_FAILED,
        -> Button(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
            // For example, with a board pinned the label uses connect_connect_to with the board's
            // name (or its address); with none pinned it uses connect_scan with the typed device
            // name.
            Text(
                text = stringResource(
                    if (pinned) R.string.connect_connect_to else R.string.connect_scan,
                    targetLabel,
                ),
            )
        }
        ConnectionState.SCANNING,
        ConnectionState.CONNECTING,
        ConnectionState.ATTACHING,
        -> OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(R.string.connect_disconnect))
        }
        // CONNECTED shows the same Disconnect button as the in-progress states but in its own
        // branch.
        ConnectionState.CONNECTED -> OutlinedButton(
            onClick = onDisconnect,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(R.string.connect_disconnect))
        }
    }
}

/**
 * Maps each state to a string resource id that takes the target as its format argument. The when
 * has no else branch, so a new ConnectionState must be given a label here.
 */
private fun statusLabel(state: ConnectionState): Int = when (state) {
    ConnectionState.DISCONNECTED -> R.string.connect_status_idle
    ConnectionState.SCANNING -> R.string.connect_status_scanning
    ConnectionState.CONNECTING -> R.string.connect_status_connecting
    ConnectionState.ATTACHING -> R.string.connect_status_attaching
    ConnectionState.CONNECTED -> R.string.connect_status_connected
    ConnectionState.ERROR -> R.string.connect_status_error
    ConnectionState.ATTACH_FAILED -> R.string.connect_status_attach_failed
}

/**
 * Attached to the failure glyph through testTag so that the error and attach-failed display can be
 * found by tag; internal keeps it visible within the module only.
 */
internal const val CONNECT_FAILED_GLYPH_TAG = "connect_failed_glyph"
