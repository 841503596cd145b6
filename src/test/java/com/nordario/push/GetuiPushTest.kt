/*
 * Checks the RNGetuiPush module: initialize starts the push and intent services and yields a
 * stable client id of 32 hex digits. It also checks that turning push off makes the SDK refuse
 * transmits until push is turned on again.
 */
package com.nordario.push

import com.igexin.sdk.PushService
import com.nordario.testing.Js
import com.nordario.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetuiPushTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * JUnit makes a new instance for each test, so every test starts with MainActivity set up.
   */
  init {
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /**
   * Pops started services until the shadow returns null, giving their class names in start order.
   */
  private fun startedServices(): List<String> =
      generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

  @Test
  fun initializeGivesAClientId() {
    // Before initialize, the client id is an empty string.
    assertEquals("", Js.call("RNGetuiPush", "getClientId")!!.value)
    assertTrue(Js.call("RNGetuiPush", "initialize")!!.resolved)
    val cid = Js.call("RNGetuiPush", "getClientId")!!.value as String
    assertTrue(cid, cid.matches(Regex("[0-9a-f]{32}")))
    val started = startedServices()
    assertTrue(started.toString(), GeTuiPushService::class.java.name in started)
    assertTrue(started.toString(), GeTuiIntentService::class.java.name in started)
    // A second initialize must keep the same client id.
    Js.call("RNGetuiPush", "initialize")
    assertEquals(cid, Js.call("RNGetuiPush", "getClientId")!!.value)
  }

  @Test
  fun pushOffStopsMessagesUntilOn() {
    Js.call("RNGetuiPush", "initialize")
    assertTrue(Js.call("RNGetuiPush", "turnOffPush")!!.resolved)
    assertFalse(PushService.receiveTransmit(app, "{}".toByteArray()))
    assertTrue(Js.call("RNGetuiPush", "turnOnPush")!!.resolved)
    assertTrue(PushService.receiveTransmit(app, "{}".toByteArray()))
  }
}
