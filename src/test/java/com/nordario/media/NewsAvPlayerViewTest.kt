/*
 * Creates RNNewsAvPlayerView instances through the test React host and checks the
 * "onNativeVideoEvent" stream each one sends. The events helper keeps one view's events, parses
 * their JSON and selects one type: "vready", time updates "vt" with t, d and paused, and errors
 * "verr". The test covers autoplay, a paused seek that holds its position, resuming without a
 * second ready event, and an unreachable source that reports an error and never becomes ready.
 */
package com.nordario.media

import com.nordario.testing.Js
import com.nordario.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsAvPlayerViewTest {
  /**
   * Keeps one view's events, parses their JSON and selects those whose "type" matches.
   */
  private fun events(tag: Int, type: String) =
      Js.events("onNativeVideoEvent").filter { it.tag == tag }.map { JSONObject(it.json) }
          .filter { it.getString("type") == type }

  @Test
  fun playsPausesSeeksAndReportsErrors() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val tag = Js.host.createView("RNNewsAvPlayerView", """{"sourceURI":"${TestClip.url}","paused":false}""")
    // The shadow audio track takes the whole clip at once, so time jumps towards the end.
    Js.idleUntil { events(tag, "vt").any { it.getDouble("t") > 0.5 } }
    assertEquals(1, events(tag, "vready").size)
    assertTrue(events(tag, "vt").any { !it.getBoolean("paused") })
    // The test clip lasts 5 seconds, so the duration field d must be about 5.0.
    assertEquals(5.0, events(tag, "vt").last().getDouble("d"), 0.01)

    // Pause and seek arrive in one update; seekNonce lets a seek to the same time be told apart
    // from an earlier one.
    Js.host.updateView(tag, """{"paused":true,"seekToSec":1.5,"seekNonce":1}""")
    Js.idle(600)
    val after = events(tag, "vt").last()
    assertTrue(after.getBoolean("paused"))
    assertEquals(1.5, after.getDouble("t"), 0.01)
    // Another 500 ms changes nothing: while paused, time stays at 1.5.
    Js.idle(500)
    assertEquals(1.5, events(tag, "vt").last().getDouble("t"), 0.01)
    Js.host.updateView(tag, """{"paused":false}""")
    Js.idleUntil { events(tag, "vt").last().getDouble("t") > 1.6 }
    // Resuming after the seek does not produce a second "vready".
    assertEquals(1, events(tag, "vready").size)

    val bad = Js.host.createView("RNNewsAvPlayerView", """{"sourceURI":"${TestClip.unreachable}","paused":false}""")
    Js.idleUntil { events(bad, "verr").isNotEmpty() }
    // A failed source sends "verr" and never "vready".
    assertTrue(events(bad, "vready").isEmpty())
  }
}
