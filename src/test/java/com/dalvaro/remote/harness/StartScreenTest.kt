package com.dalvaro.remote.harness

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the app with the stand-in board advertising and writes what its first
 * screen shows (the permission screen, as on a first start) to `target/first-screen.png`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenTest {
    @get:Rule
    val app = AppHarness(grant = false)

    @Test
    fun writesFirstScreen() {
        app.compose.waitForIdle()
        val png = File("target/first-screen.png").apply { parentFile?.mkdirs() }
        // Robolectric draws no frames of its own, so the window is drawn onto a bitmap here.
        val view = app.compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }
}
