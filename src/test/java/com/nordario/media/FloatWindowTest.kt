/*
 * Drives the RNVideoFloatWindow module through the JS bridge and inspects the floating player it
 * adds. Without overlay permission the window is a FrameLayout inside the activity's content view,
 * next to the React root, and floatRoot finds it there. The tests cover showing and refusing a
 * source, pausing, dragging with clamping to the screen, rebuilding after removal or activity
 * recreation, closing, the overlay permission request, and moving to a system overlay window when
 * the app pauses with permission granted.
 */
package com.nordario.media

import android.app.Activity
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.nordario.testing.Js
import com.nordario.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
  private val w = "RNVideoFloatWindow"

  /**
   * The android.R.id.content container of the activity, which holds both the React root and the
   * embedded float window.
   */
  private fun content(act: Activity): ViewGroup = act.findViewById<ViewGroup>(android.R.id.content)!!

  /**
   * Returns the first child of the content view that is not the React root, or null when no window
   * is embedded.
   */
  private fun floatRoot(act: Activity) =
      (0 until content(act).childCount).map { content(act).getChildAt(it) }
          .firstOrNull { it !== Js.host.rootView } as FrameLayout?

  private fun touch(v: android.view.View, action: Int, x: Float) =
      v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))

  @Test
  fun embeddedWindowWithoutOverlayPermission() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val act = controller.get()
    // A source URI that is only spaces is refused: the call returns false and no window is added.
    assertEquals(false, Js.call(w, "show", mapOf("sourceURI" to "  "))!!.value)
    assertNull(floatRoot(act))
    assertEquals(true, Js.call(w, "show", mapOf("sourceURI" to TestClip.url))!!.value)
    val root = floatRoot(act)!!
    // The one automatic jump to the overlay settings screen.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(act).nextStartedActivity.action)

    Js.call(w, "setPaused", true)
    Js.idle()
    assertEquals("""{"paused":true}""", Js.events("RNVideoFloatWindowPaused").last().json)

    val dm = act.resources.displayMetrics
    touch(root, MotionEvent.ACTION_DOWN, 10f)
    // A drag far past the screen edge (x and y are both 5000) must leave the window pinned to the
    // bottom-right corner, not off screen.
    touch(root, MotionEvent.ACTION_MOVE, 5000f)
    touch(root, MotionEvent.ACTION_UP, 5000f)
    val lp = root.layoutParams as FrameLayout.LayoutParams
    assertEquals(dm.widthPixels - lp.width, lp.leftMargin)
    assertEquals(dm.heightPixels - lp.height, lp.topMargin)

    content(act).removeView(root)
    // If the window has been removed from the content view, reattach builds a new root and returns
    // true.
    assertEquals(true, Js.call(w, "reattachIfNeeded")!!.value)
    val rebuilt = floatRoot(act)!!
    assertNotSame(root, rebuilt)

    // The activity is made again, and the window is rebuilt in the new one.
    controller.pause().stop().destroy()
    val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // After the activity is destroyed and a new one starts, reattach rebuilds the window in the
    // new activity.
    assertEquals(true, Js.call(w, "reattachIfNeeded")!!.value)
    ((floatRoot(next)!!.getChildAt(1) as ViewGroup).getChildAt(1)).performClick()
    assertNull(floatRoot(next))
    // Closing sends exactly one closed event, and afterwards there is nothing left to reattach.
    assertEquals(1, Js.events("RNVideoFloatWindowClosed").size)
    assertEquals(false, Js.call(w, "reattachIfNeeded")!!.value)
  }

  @Test
  fun overlayPermissionAndAppPause() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val act = controller.get()
    assertEquals(false, Js.call(w, "hasOverlayPermission")!!.value)
    assertEquals(true, Js.call(w, "requestOverlayPermission")!!.value)
    val settings = shadowOf(act).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    // The settings intent targets this app through a package: data URI.
    assertEquals("package:${act.packageName}", settings.dataString)

    Js.call(w, "show", mapOf("sourceURI" to TestClip.url, "paused" to true))
    val root = floatRoot(act)!!
    // Permission is granted only after showing, so the window starts embedded and moves when the
    // activity pauses.
    ShadowSettings.setCanDrawOverlays(true)
    controller.pause()
    Js.idle()
    // Once the app pauses, the same root leaves the content view and becomes a
    // TYPE_APPLICATION_OVERLAY window that is still attached.
    assertFalse(root.parent === content(act))
    val lp = root.layoutParams as WindowManager.LayoutParams
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
    assertTrue(root.isAttachedToWindow)
    assertEquals(true, Js.call(w, "reattachIfNeededWithFlag", true)!!.value)
    // An unreachable source reports an error event rather than a return value, so the test waits
    // for that event.
    Js.call(w, "show", mapOf("sourceURI" to TestClip.unreachable))
    Js.idleUntil { Js.events("RNVideoFloatWindowError").isNotEmpty() }
    Js.call(w, "dismiss")
    Js.idle()
    // Dismiss detaches the overlay window.
    assertFalse(root.isAttachedToWindow)
  }
}
