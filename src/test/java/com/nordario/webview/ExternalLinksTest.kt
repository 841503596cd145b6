/*
 * Tests the RNWeixinArticle and RNExternalUrl modules by calling them through Js and reading the
 * intents they start from the activity's shadow. installApp and handleHttpsIn shape what the
 * package manager reports, and checkActivities(true) makes starts fail when nothing resolves them.
 * Intent: links are checked with assertBrowsable, which expects the named component and selector
 * stripped and the BROWSABLE category added.
 */
package com.nordario.webview

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.nordario.testing.Js
import com.nordario.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RNWeixinArticle and RNExternalUrl: links opened in other apps. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinksTest {
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /**
   * Makes the package known to the package manager, which the WeChat check relies on.
   */
  private fun installApp(packageName: String) =
      shadowOf(activity.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

  /**
   * Registers an activity in the package that handles https VIEW intents, so a browser fallback
   * URL can resolve.
   */
  private fun handleHttpsIn(packageName: String) {
    val component = ComponentName(packageName, "$packageName.Browser")
    val pm = shadowOf(activity.packageManager)
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("https")
    })
  }

  @Test
  fun articleOpensInWeChat() {
    installApp("com.tencent.mm")
    // Surrounding spaces are trimmed before the URL is used, as the dataString below shows.
    assertEquals(true, Js.call("RNWeixinArticle", "openUrlInWeChat", " https://mp.weixin.qq.com/s/abc ")!!.value)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("com.tencent.mm", started.`package`)
    assertEquals("https://mp.weixin.qq.com/s/abc", started.dataString)

    // An intent: link reaches only what a browser may open, never the component it names.
    Js.call("RNWeixinArticle", "openUrlInWeChat", "intent://s/abc#Intent;scheme=weixin;package=com.tencent.mm;component=com.tencent.mm/.Article;end")
    assertBrowsable(shadowOf(activity).nextStartedActivity)
  }

  private fun assertBrowsable(started: Intent) =
      assertEquals(Triple(null, null, true), Triple(started.component, started.selector, started.hasCategory(Intent.CATEGORY_BROWSABLE)))

  @Test
  fun rejectsEmptyUrlMissingWeChatAndStrategiesThatAllFail() {
    assertEquals("E_INVALID_URL", Js.call("RNWeixinArticle", "openUrlInWeChat", "  ")!!.code)
    // Without the WeChat package installed, even a well-formed URL is refused.
    assertEquals("E_WECHAT_NOT_INSTALLED", Js.call("RNWeixinArticle", "openUrlInWeChat", "https://a.b/c")!!.code)

    installApp("com.tencent.mm")
    // A link cut short before its end cannot be parsed.
    assertEquals("E_INVALID_URL", Js.call("RNWeixinArticle", "openUrlInWeChat", "intent://s/abc#Intent;scheme=https")!!.code)
    // From here every start fails, since no activity handles the URL.
    shadowOf(activity.application).checkActivities(true)
    val failed = Js.call("RNWeixinArticle", "openUrlInWeChat", "https://a.b/c")!!
    assertEquals("E_OPEN_WECHAT", failed.code)
    // The message joins one failure per attempted way of opening with "; ", two here.
    assertEquals(2, failed.message!!.split("; ").size)
  }

  @Test
  fun urlsOpenAsViewOrDial() {
    assertEquals(true, Js.call("RNExternalUrl", "openUrl", "https://example.com/x")!!.value)
    shadowOf(activity).nextStartedActivity.let {
      assertEquals(Intent.ACTION_VIEW to "https://example.com/x", it.action to it.dataString)
    }
    // tel: links become ACTION_DIAL, which shows the number without calling it.
    assertEquals(true, Js.call("RNExternalUrl", "openUrl", "tel:10086")!!.value)
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
    assertEquals(true, Js.call("RNExternalUrl", "openUrl", "intent://item/1#Intent;scheme=shop;component=com.example.shop/.Item;end")!!.value)
    assertBrowsable(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun intentUrlFallsBackToItsBrowserUrlOrRejects() {
    // Nothing handles the shop scheme, so the module uses the decoded fallback URL, which the
    // registered browser handles.
    shadowOf(activity.application).checkActivities(true)
    handleHttpsIn("org.example.browser")
    val url = "intent://item/1#Intent;scheme=shop;package=com.example.shop;" +
        "S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fitem%2F1;end"
    assertEquals(true, Js.call("RNExternalUrl", "openUrl", url)!!.value)
    assertEquals("https://shop.example/item/1", shadowOf(activity).nextStartedActivity.dataString)

    // A plain custom-scheme URL with no handler and no fallback is rejected with E_NOT_FOUND.
    val none = Js.call("RNExternalUrl", "openUrl", "shop://item/1")!!
    assertEquals("E_NOT_FOUND", none.code)
  }
}
