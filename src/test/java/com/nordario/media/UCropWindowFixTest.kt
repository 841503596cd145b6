/*
 * Checks on Robolectric that the crop screen comes up with a toolbar-coloured, opaque status bar
 * and a black navigation bar, and restores them on a later resume after they were undone. It also
 * checks that both this screen and plain UCropActivity pad uCrop's toolbar.
 */
package com.nordario.media

import android.graphics.Color
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import com.nordario.testing.Js
import com.yalantis.ucrop.R
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UCropWindowFixTest {
  @Test
  fun cropScreenGetsToolbarColouredOpaqueStatusBarOnEveryResume() {
    val controller = Robolectric.buildActivity(SafeUCropActivity::class.java).setup()
    val window = controller.get().window
    assertEquals(Color.parseColor("#424242"), window.statusBarColor)
    assertEquals(Color.BLACK, window.navigationBarColor)

    // Spoils the window so that only the pause/resume cycle can clear the translucent flag and
    // reset the colour.
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = Color.RED
    controller.pause().resume()
    // Gives work posted on resume 200 ms on the main looper before the window is read.
    Js.idle(200)
    assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    assertEquals(Color.parseColor("#424242"), window.statusBarColor)

    // Both the screen's own fix and the app-wide one find uCrop's toolbar and pad it below the status bar.
    for (crop in listOf(controller.get(), Robolectric.buildActivity(UCropActivity::class.java).setup().get())) {
      Js.idle(200)
      val toolbar = crop.findViewById<Toolbar>(R.id.toolbar)!!
      assertTrue(toolbar.paddingTop > 0 && toolbar.minimumHeight > toolbar.paddingTop)
    }
  }
}
