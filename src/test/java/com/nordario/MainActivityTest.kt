/*
 * Robolectric tests that drive MainActivity through its real lifecycle and check what reaches
 * JavaScript through the Js test helper. The first test covers push payloads delivered at cold
 * start and later through new intents. The second covers bottom tabs that are added only after the
 * activity has resumed. The third covers picture-in-picture for the news video player: the aspect
 * ratio, hiding the other views, the pause grace window and the restored layout. Events are read
 * back with Js.events and native calls are made with Js.call, so each assertion sees the same
 * bridge traffic JS would.
 */
package com.nordario

import android.content.Intent
import android.content.res.Configuration
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.nordario.media.RNVideoPipModule
import com.nordario.media.TestClip
import com.nordario.push.RNGetuiPushModule
import com.nordario.testing.Js
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Builds an intent with the push action and the payload under the "data" extra.
   */
  private fun push(data: String) = Intent("android.intent.action.push").putExtra("data", data)

  @Test
  fun pushOpenColdAndWarm() {
    // The launch payload lives in a static field, so it is cleared first; otherwise a value left
    // by another test would replace the cold-start payload.
    RNGetuiPushModule.launchPushData = null
    val controller = Robolectric.buildActivity(MainActivity::class.java, push("""{"id":1}""")).setup()
    controller.newIntent(push("""{"id":2}"""))
    // This intent has a different action, so it must not add a third click event even though it
    // carries a "data" extra.
    controller.newIntent(Intent("other").putExtra("data", "x"))
    // The launch payload stays the cold-start one ({"id":1}) even after the warm push, while both
    // pushes still produce click events, in arrival order.
    assertEquals("""{"id":1}""", Js.call("RNGetuiPush", "getLaunchPushData")!!.value)
    assertEquals(listOf("""{"id":1}""", """{"id":2}"""),
        Js.events("GetuiPushClick").map { JSONObject(it.json).getString("payload") })
  }

  @Test
  fun resumeTunesTabBarThatAppearsLater() {
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The tab bar is attached only after this idle, so the tuning has to react to views that
    // appear later and not only to those present at resume.
    Js.idle(300)
    val icon = ImageView(act)
    val title = TextView(act).apply { text = "Home"; translationY = 9f }
    val tabs = FrameLayout(act).apply { id = com.reactnativenavigation.R.id.bottomTabs }
    tabs.addView(LinearLayout(act).apply {
      addView(icon, LinearLayout.LayoutParams(90, 90))
      addView(title, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 7 })
    })
    Js.host.rootView!!.addView(tabs)
    Js.idle(300)
    // Expected sizes are dp values converted with the screen density and truncated by toInt, so a
    // 90px icon must become 22dp and the 7px title margin must drop to 0.
    val px = (22 * act.resources.displayMetrics.density).toInt()
    assertEquals(px, icon.layoutParams.width)
    assertEquals((6 * act.resources.displayMetrics.density).toInt(), (icon.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    assertEquals(0f, title.translationY)
    assertEquals(0, (title.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
  }

  @Test
  fun pictureInPicture() {
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The clip, autoplay and PiP opt-in are all given as creation props in one JSON string.
    val tag = Js.host.createView("RNNewsAvPlayerView", """{"sourceURI":"${TestClip.url}","paused":false,"pipEnabled":true}""")
    val player = Js.host.view(tag)!!
    player.layoutParams = FrameLayout.LayoutParams(200, 120)
    val other = View(act)
    Js.host.rootView!!.addView(other)
    // The shadow audio track takes the clip at once, so the player's own play state is what shows.
    val exo = { ((player as ViewGroup).getChildAt(0) as StyledPlayerView).player!! }
    // The aspect ratio can only be taken from the player once it reports "vready".
    Js.idleUntil { Js.events("onNativeVideoEvent").any { it.tag == tag && it.json.contains("vready") } }
    // The player's 200x120 layout reduces to 5:3.
    assertEquals(Rational(5, 3), RNVideoPipModule.buildParams(act).aspectRatio)
    Js.call("RNVideoPip", "setPlaying", true)
    assertEquals(true, Js.call("RNVideoPip", "enterPictureInPicture")!!.value)
    // Robolectric does not send the mode change on its own, so the callback is invoked by hand
    // after the enter request.
    act.onPictureInPictureModeChanged(true, Configuration())
    assertEquals(View.INVISIBLE, other.visibility)
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.layoutParams.width)
    assertEquals("""{"isInPictureInPicture":true}""", Js.events("RNVideoPipModeChanged").last().json)

    // The pause the app's own backgrounding sends inside the window is dropped; one after it is not.
    Js.idle(1450)
    Js.host.updateView(tag, """{"paused":true}""")
    assertTrue(exo().playWhenReady)
    Js.idle(300)
    Js.host.updateView(tag, """{"paused":true}""")
    assertFalse(exo().playWhenReady)
    // In PiP the JS report plays the player.
    Js.call("RNVideoPip", "setPlaying", true)
    Js.idle()
    assertTrue(exo().playWhenReady)

    // The shadow's flag is cleared so the activity reports that it has left PiP before the exit
    // callback runs.
    ReflectionHelpers.setField(shadowOf(act), "isInPictureInPictureMode", false)
    act.onPictureInPictureModeChanged(false, Configuration())
    assertEquals(View.VISIBLE, other.visibility)
    // On exit, the player's 200x120 size from before PiP is restored.
    assertEquals(200, player.layoutParams.width)
    assertEquals(120, player.layoutParams.height)
    assertEquals("""{"isInPictureInPicture":false}""", Js.events("RNVideoPipModeChanged").last().json)
    player.layoutParams = FrameLayout.LayoutParams(400, 40)
    Js.idle()
    // 400x40 would give 10:1, which is above the 2.39:1 widest ratio Android allows for PiP, so
    // the ratio is clamped.
    assertEquals(Rational(239, 100), RNVideoPipModule.buildParams(act).aspectRatio)
  }
}
