/*
 * Works out which runtime permissions Bluetooth needs on the running Android release, checks
 * whether all of them are held, and draws a screen that asks for them. BLUETOOTH_PERMISSIONS is
 * chosen once, and both bluetoothGranted and the Continue button read that same array, so the
 * check and the request cover the same set. The launcher calls onDone for any result, and Skip
 * calls it with no request at all. A caller that needs the permissions must therefore call
 * bluetoothGranted again after onDone instead of assuming they were granted.
 */
package com.dalvaro.remote.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.theme.fg
import com.dalvaro.remote.ui.theme.fgMuted

/** The Bluetooth permissions the manifest declares that must be asked for on this release. */
val BLUETOOTH_PERMISSIONS: Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 (API 31), scanning and connecting are separate runtime permissions. Both
        // are asked for together, and granting only one still leaves bluetoothGranted false.
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // Before Android 12, Bluetooth scan results need location access, so fine location is the
        // only permission asked for.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/** Whether every one of [BLUETOOTH_PERMISSIONS] is granted. */
fun bluetoothGranted(context: Context): Boolean = BLUETOOTH_PERMISSIONS.all {
    // True only when every entry is granted. For example, SCAN granted with CONNECT denied gives
    // false.
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * Asks for the Bluetooth permissions, or lets the rider go on without them. [onDone] runs once
 * the system dialog answers, whatever the answer, or on Skip.
 */
@Composable
fun PermissionScreen(onDone: () -> Unit, modifier: Modifier = Modifier) {
    // The result map is ignored, so onDone runs on grant and denial alike. The launcher is
    // registered during composition and remembered across recompositions, which is what lets the
    // click below launch it.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onDone() }
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.permission_title),
            color = fg,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.permission_description),
            color = fgMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The whole array goes in one launch, so the system handles all the permissions in a
        // single request.
        Button(
            onClick = { request.launch(BLUETOOTH_PERMISSIONS) },
            modifier = Modifier.fillMaxWidth(),
            content = PermissionScreenLabels.continueButtonLabel,
        )
        // Skip passes onDone straight through, so nothing is requested or checked on this path.
        TextButton(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            content = PermissionScreenLabels.skipButtonLabel,
        )
    }
}
