package com.dalvaro.remote.tune

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvaro.remote.MainViewModel
import com.dalvaro.remote.harness.AppHarness
import com.dalvaro.remote.ui.screens.NAV_MENU_TAG
import com.dalvaro.remote.ui.screens.navItemTag
import com.dalvaro.remote.ui.screens.tuneStepUpTag
import com.dalvaro.remote.ui.screens.tuneBoundTag
import com.dalvaro.remote.model.SetupFields
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TuneShotTest {
    @get:Rule val app = AppHarness()
    @Test fun shot() {
        val model = { ViewModelProvider(app.compose.activity)[MainViewModel::class.java] }
        app.connect()
        app.waitFor("facts") { model().setupModel.state.value.rideFactsRead }
        app.compose.onNodeWithTag(NAV_MENU_TAG).performClick()
        app.compose.onNodeWithTag(navItemTag("TUNE")).performClick()
        app.waitFor("read") { val t = model().tuneModel.state.value; t.target != null && !t.gains.stale && !t.busy }
        app.compose.onNodeWithTag(tuneStepUpTag(0)).performScrollTo().performClick()
        app.waitFor("staged") { model().tuneModel.state.value.unsavedKeys.isNotEmpty() && !model().tuneModel.state.value.busy }
        app.compose.onNodeWithTag(tuneStepUpTag(0)).performScrollTo()
        fun shot(n: String) = File("/tmp/tune-$n.png").outputStream().use { app.compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.compose.waitForIdle(); shot("1")
        app.compose.onNodeWithTag(tuneBoundTag(SetupFields.DRIVE_BOUNDS[2].key)).performScrollTo()
        app.compose.waitForIdle(); shot("2")
    }
}
