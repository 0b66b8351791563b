package com.dalvaro.remote.harness

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.remote.MainActivity
import com.dalvaro.remote.MainViewModel
import com.dalvaro.remote.R
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.LinkConfig
import com.dalvaro.remote.model.ConnectionState
import com.dalvaro.remote.standin.StandInBoard
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The shared app test harness: [MainActivity] under Robolectric with the stand-in board
 * advertising, the Bluetooth permissions granted unless [grant] is false. Use it as the one rule
 * of a Robolectric test class:
 *
 *     @get:Rule val app = AppHarness()
 *     @Test fun job() { app.connect(); app.compose.onNodeWithText("…").performClick() }
 *
 * [compose] is the activity's compose rule; [connect] presses the Connect screen's scan button
 * and waits until the transport is connected with all three boards found; [board] is the
 * stand-in (its [StandInBoard.bus] holds each board's store and state); [transport] is the app's
 * own. After each test it disconnects, stops the stand-in and calls `stopKoin()`.
 */
class AppHarness(private val grant: Boolean = true) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var board: StandInBoard
        private set

    val transport: IxlalinTransport get() = GlobalContext.get().get()

    /** The app's own view model, from the activity's store. */
    val model: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private val standIn = object : ExternalResource() {
        override fun before() {
            // A phone-sized screen; Robolectric's default 320x470dp is smaller than any phone's.
            RuntimeEnvironment.setQualifiers(SCREEN)
            val app = ApplicationProvider.getApplicationContext<Application>()
            if (grant) {
                shadowOf(app).grantPermissions(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            }
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            board = StandInBoard().start()
        }

        override fun after() {
            runCatching { transport.disconnect() }
            board.stop()
            stopKoin()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIn).around(compose).apply(base, description)

    /** Presses the scan button and waits until connected with [boards] of the stand-in's boards walked. */
    fun connect(boards: Int = 3) {
        compose.onNodeWithText(compose.activity.getString(R.string.connect_scan, LinkConfig.DEFAULT_DEVICE_NAME))
            .performClick()
        waitFor("connected to $boards boards") {
            transport.connectionState.value == ConnectionState.CONNECTED && transport.nodes.value.size == boards
        }
    }

    /**
     * Runs the main looper and the UI until [done] holds, for at most [timeoutMs] of real time:
     * the link and the stand-in run on their own threads. Each pass moves the main looper's clock
     * on by the pass's 20 ms, so the models' delays on the main thread run out.
     */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting: $what (${transport.connectionState.value})" }
            Thread.sleep(20)
        }
    }

    companion object {
        const val SCREEN = "w411dp-h891dp"
    }
}
