/*
 * Feeds two transmit payloads, one JSON and one plain text, through the push SDK. It checks that
 * each becomes a notification and a GetuiPushShow event, and that the plain one's tap intent opens
 * MainActivity with the payload.
 */
package com.nordario.push

import android.app.Notification
import android.app.NotificationManager
import com.igexin.sdk.PushService
import com.nordario.MainActivity
import com.nordario.testing.Js
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeTuiIntentServiceTest {
  @Test
  fun transmitMessageBecomesNotification() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    Js.call("RNGetuiPush", "initialize")
    val app = RuntimeEnvironment.getApplication()
    for (payload in listOf("""{"title":"Hi","content":"Body"}""", "plain")) {
      assertTrue(PushService.receiveTransmit(app, payload.toByteArray()))
      // Drains every started service; only GeTuiIntentService is created and given the start
      // command, and the others are dropped.
      while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        if (intent.component?.className == GeTuiIntentService::class.java.name) {
          Robolectric.buildService(GeTuiIntentService::class.java, intent).create().startCommand(0, 1)
        }
      }
      Js.idle(5)
    }
    val nm = app.getSystemService(NotificationManager::class.java)
    // Sorting by post time puts the JSON payload's notification first.
    val shown = shadowOf(nm).allNotifications.sortedBy { it.`when` }
    // The plain payload has no title of its own, so it gets the fallback one.
    assertEquals(listOf("Hi", "通知"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
    assertEquals("Body", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(listOf("""{"title":"Hi","content":"Body"}""", "plain"),
        Js.events("GetuiPushShow").map { JSONObject(it.json).getString("payload") })
    // savedIntent is the intent wrapped by the notification's PendingIntent.
    val open = shadowOf(shown[1].contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertEquals("android.intent.action.push", open.action)
    assertEquals("plain", open.getStringExtra("data"))
  }
}
