/*
 * Boots the application as its manifest declares it and checks that every React package, native
 * module and view manager is registered, together with the startup hooks. It resolves the launcher
 * intent to confirm MainActivity is the entry point, then reads the React host through Js.host.
 * Package order is compared as a list and module names as a set. The last section checks side
 * effects that run at startup: the crop screen's status bar colour, the analytics diagnostics and
 * a log line from the speech warm-up.
 */
package com.nordario

import android.graphics.Color
import com.facebook.react.bridge.ReadableMap
import com.nordario.app.RNAppSettingsPackage
import com.nordario.app.RNApplicationLabelPackage
import com.nordario.media.RNNewsAvPlayerPackage
import com.nordario.media.RNVideoPipPackage
import com.nordario.media.SafeUCropActivity
import com.nordario.paipai.RNPaipaiRecorderPackage
import com.nordario.push.RNGetuiPushPackage
import com.nordario.stat.RNUmengAnalyticsPackage
import com.nordario.testing.Js
import com.nordario.tts.IflytekTtsPackage
import com.nordario.webview.RNExternalUrlPackage
import com.nordario.weixin.RNWeixinArticlePackage
import com.reactnativenavigation.NavigationPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun appComesUpFromItsManifestWithEveryPackageAndStartupHook() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The launcher entry declared in the manifest must resolve to MainActivity.
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    Robolectric.buildActivity(MainActivity::class.java, launch).setup()

    val host = Js.host
    // Compared as a list, so the registration order of the packages is also fixed.
    assertEquals(
        listOf(NavigationPackage::class, RNApplicationLabelPackage::class, RNAppSettingsPackage::class,
            RNPaipaiRecorderPackage::class, IflytekTtsPackage::class, RNUmengAnalyticsPackage::class,
            RNGetuiPushPackage::class, RNWeixinArticlePackage::class, RNExternalUrlPackage::class,
            RNNewsAvPlayerPackage::class, RNVideoPipPackage::class),
        host.packages.map { it::class })
    val names = host.moduleNames()
    // Eleven packages yield twelve module names, so at least one package registers more than one
    // module.
    assertEquals(
        setOf("RNNTurboModule", "RNNBottomTabsCustomRowModule", "RNApplicationLabel", "RNAppSettings",
            "RNPaipaiRecorder", "IflytekTts", "RNUmengAnalytics", "RNGetuiPush", "RNWeixinArticle",
            "RNExternalUrl", "RNVideoPip", "RNVideoFloatWindow"),
        names)
    // Each module must report under getName the same name it is looked up by.
    names.forEach { assertEquals(it, host.getNativeModule(it)!!.getName()) }
    assertTrue("RNNewsAvPlayerView" in host.viewManagerNames())

    // Startup hooks: the crop window fix, analytics pre-init (skipped: no key kept), speech warm-up.
    val crop = Robolectric.buildActivity(SafeUCropActivity::class.java).setup().get()
    // The crop activity's status bar colour is set when the window is created, and the test checks
    // that colour.
    assertEquals(Color.parseColor("#424242"), crop.window.statusBarColor)
    val diag = Js.call("RNUmengAnalytics", "getDiagnostics")!!.value as ReadableMap
    // Diagnostics values come back as strings, so the flag is compared with "false" and not with a
    // boolean.
    assertEquals("false", diag.getString("preInited"))
    // The speech warm-up asked iFlytek to start; the refusal (no app id is shipped) is its outcome.
    assertTrue(ShadowLog.getLogsForTag("NewsTtsEngine").any { "warm-up failed" in it.msg })
  }
}
