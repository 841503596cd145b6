/*
 * Checks RNUmengAnalytics against UmengBootstrap, whose state outlives each test. It covers init
 * with diagnostics that hide the key, rejection of a blank key, and pre-init only once a key has
 * been kept. It also covers a first-session resume that happens once, and events and pages
 * reaching the "Umeng" log tag only after init.
 */
package com.nordario.stat

import com.nordario.testing.Js
import com.nordario.MainActivity
import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UmengAnalyticsTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: Activity

  // UmengBootstrap lives as long as the process: end any session an earlier test began.
  @Before
  fun start() {
    UmengBootstrap.onKillProcess(app)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /**
   * Initialises with KEY on channel "store"; callers read value or code from the settled call.
   */
  private fun init() = Js.call("RNUmengAnalytics", "init", KEY, "store")!!

  private fun json(value: Any?) = (value as ReadableMap).toHashMap()

  /**
   * Messages logged under the tag "Umeng" that start with the prefix, in log order.
   */
  private fun logs(prefix: String) =
      ShadowLog.getLogsForTag("Umeng").map { it.msg }.filter { it.startsWith(prefix) }

  @Test
  fun initResolvesDiagnostics() {
    val diag = json(init().value)
    assertTrue(UmengBootstrap.fullyInited)
    assertEquals("true", diag["fullyInited"])
    assertEquals("store", diag["channel"])
    // The diagnostics give only the key's length, 24 here, and the whole map must not contain the
    // key itself.
    assertEquals("${KEY.length}", diag["appKeyLen"])
    assertFalse(diag.toString().contains(KEY))
    // getDiagnostics returns the same map, and after onKillProcess it reports fullyInited as
    // false.
    assertEquals(diag, json(Js.call("RNUmengAnalytics", "getDiagnostics")!!.value))
    UmengBootstrap.onKillProcess(app)
    assertEquals("false", json(Js.call("RNUmengAnalytics", "getDiagnostics")!!.value)["fullyInited"])
  }

  @Test
  fun blankKeyRejects() {
    assertEquals("E_UMENG_INIT", Js.call("RNUmengAnalytics", "init", " ", "store")!!.code)
    assertFalse(UmengBootstrap.fullyInited)
  }

  @Test
  fun preInitOnlyOnTheStartAfterAKeptKey() {
    // With no key kept yet, pre-init does nothing; once init has kept a key, the next call
    // pre-inits.
    UmengBootstrap.preInitIfPossible(app)
    assertEquals("false", UmengBootstrap.buildDiagMap(app)["preInited"])
    init()
    UmengBootstrap.preInitIfPossible(app)
    assertEquals("true", UmengBootstrap.buildDiagMap(app)["preInited"])
  }

  @Test
  fun firstSessionResumedOnceAfterInit() {
    // Before init, the first-session resume is skipped and logs nothing.
    UmengBootstrap.resumeFirstSessionOnce(activity)
    assertEquals(0, logs("first session resumed").size)
    init()
    UmengBootstrap.resumeFirstSessionOnce(activity)
    assertEquals(1, logs("first session resumed").size)
  }

  @Test
  fun eventsAndPagesOnlyAfterInit() {
    // Before init, an event resolves with ok false and reason not_inited instead of rejecting.
    val skipped = json(Js.call("RNUmengAnalytics", "onEventObject", "share", mapOf("n" to 1))!!.value)
    assertEquals(false, skipped["ok"])
    assertEquals("not_inited", skipped["reason"])
    Js.call("RNUmengAnalytics", "onPageStart", "Home")
    Js.idle()
    assertEquals(0, logs("pageStart report").size)

    init()
    // 3.0 is logged as 3, 2.5 as 2.5 and null as an empty value, and all five keys count.
    val params = mapOf("whole" to 3.0, "half" to 2.5, "none" to null, "s" to "x", "b" to true)
    val sent = json(Js.call("RNUmengAnalytics", "onEventObject", "share", params)!!.value)
    assertEquals(true, sent["ok"])
    assertEquals(5, sent["paramCount"])
    val logged = logs("event report name=share").single()
    for (kv in listOf("whole=3", "half=2.5", "none=", "s=x", "b=true")) {
      // Each pair must sit between "{" or a space and "," or "}", so "none=" cannot match inside
      // another pair.
      assertTrue(logged, Regex("[{ ]$kv[,}]").containsMatchIn(logged))
    }
    Js.call("RNUmengAnalytics", "onPageStart", "Home")
    Js.call("RNUmengAnalytics", "onPageEnd", "Home")
    Js.idle()
    // Only the page started after init is reported, and only once.
    assertEquals(listOf("pageStart report page=Home"), logs("pageStart report"))
    assertEquals(1, logs("pageEnd report").size)
  }

  companion object {
    const val KEY = "5f3c0a1b2c3d4e5f6a7b8c9d"
  }
}
