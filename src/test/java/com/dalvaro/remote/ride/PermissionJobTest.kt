/*
 * Starts MainActivity with no app harness and checks that the permission screen leads to Connect,
 * either through Skip or, with the Bluetooth permissions granted, through Continue.
 */
package com.dalvaro.remote.ride

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.MainActivity
import com.dalvaro.remote.R
import com.dalvaro.remote.ui.screens.BLUETOOTH_PERMISSIONS
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** The start: without the Bluetooth permissions the app asks first; Skip, or Continue with them granted, goes on to Connect. */
@RunWith(AndroidJUnit4::class)
class PermissionJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Stops the global Koin context after each test, so the next test's activity starts with none
     * running.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun skippingThePermissionsLeadsToTheConnectScreen() {
        // The permission screen is shown first.
        compose.onNodeWithText(compose.activity.getString(R.string.permission_title)).assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.permission_skip)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.connect_title)).assertExists()
    }

    @Test
    fun grantingThePermissionsLeadsToTheConnectScreen() {
        // Grants the permissions on the application's Robolectric shadow before Continue is
        // tapped.
        shadowOf(compose.activity.application).grantPermissions(*BLUETOOTH_PERMISSIONS)
        compose.onNodeWithText(compose.activity.getString(R.string.permission_continue)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.connect_title)).assertExists()
    }
}
