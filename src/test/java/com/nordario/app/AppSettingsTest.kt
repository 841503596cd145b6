/*
 * Exercises the RNAppSettings native module through the JS bridge. Its calls cover tab bar tuning,
 * the soft input mode, disk cache size and clearing, a grayscale layer, recolouring a downloaded
 * image, Wi-Fi state, and downloading and installing an update package. Each test starts a fresh
 * MainActivity so the module has a current activity, then calls methods through the call helper
 * and checks either the resolved value, the rejection code and message, or the views, files and
 * intents the call leaves behind. Network cases use LocalHttpServer, which maps a path to a status
 * and body, so downloads need no outside network.
 */
package com.nordario.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.wifi.WifiManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReadableMap
import com.nordario.testing.Js
import com.nordario.testing.LocalHttpServer
import com.nordario.MainActivity
import com.reactnativenavigation.R
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
  /**
   * Set anew before each test, because several calls act on the current activity's window or view
   * tree.
   */
  private lateinit var activity: Activity
  private val context: Context
    get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /**
   * The !! fails the test at once if the bridge gives no result for the call.
   */
  private fun call(method: String, vararg args: Any?) = Js.call("RNAppSettings", method, *args)!!

  @Test
  fun tuneNormalisesTabIconsAndTitles() {
    // The tab bar is found by the navigation library's bottomTabs id, so the test view takes that
    // id.
    val tabs = LinearLayout(activity).apply { id = R.id.bottomTabs }
    val icon = ImageView(activity).apply { translationY = 9f }
    val title = TextView(activity).apply { text = "首页"; translationY = 4f }
    tabs.addView(LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(icon, LinearLayout.LayoutParams(40, 40).apply { topMargin = 1 })
      addView(title, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 8 })
    })
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(tabs)

    Js.call("RNAppSettings", "requestBottomTabIconTune")
    // The tuning is applied only after the idle; the assertions below read the result.
    Js.idle(50)

    val d = activity.resources.displayMetrics.density
    val iconLp = icon.layoutParams as ViewGroup.MarginLayoutParams
    // Whatever icon size the tab starts with, it becomes 22dp square with a 6dp top margin, and
    // every translation and title margin is reset to 0.
    assertEquals((22 * d).toInt(), iconLp.width)
    assertEquals((22 * d).toInt(), iconLp.height)
    assertEquals((6 * d).toInt(), iconLp.topMargin)
    assertEquals(ImageView.ScaleType.FIT_CENTER, icon.scaleType)
    assertEquals(0f, icon.translationY)
    assertEquals(0, (title.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    assertEquals(0f, title.translationY)
  }

  @Test
  fun adjustNothingIsSetThenTheSavedModeRestored() {
    // The test starts from ADJUST_PAN so it can tell a real restore apart from a reset to the
    // default.
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    call("setAdjustNothingSoftInput", true)
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.window.attributes.softInputMode)
    call("setAdjustNothingSoftInput", false)
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode)
  }

  @Test
  fun cacheSizeCountsBothCacheDirsAndClearEmptiesThem() {
    // Without a mounted external state, externalCacheDir can be null and the external file below
    // could not be written.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    // Taken as a baseline because the cache can already hold files before the test writes any.
    val before = call("getDiskCacheSizeBytes").value as Double
    File(context.cacheDir, "sub").mkdirs()
    File(context.cacheDir, "a.bin").writeBytes(ByteArray(100))
    File(context.cacheDir, "sub/b.bin").writeBytes(ByteArray(50))
    File(context.externalCacheDir, "c.bin").writeBytes(ByteArray(25))
    // The 100 + 50 + 25 bytes written across the internal cache, a nested subfolder and the
    // external cache give the 175-byte increase.
    assertEquals(before + 175, call("getDiskCacheSizeBytes").value as Double, 0.0)

    assertTrue(call("clearDiskCache").resolved)
    assertFalse(File(context.cacheDir, "a.bin").exists())
    // Clearing also removes subfolders, not only the files directly in the cache folders.
    assertFalse(File(context.cacheDir, "sub").exists())
    assertFalse(File(context.externalCacheDir, "c.bin").exists())
    assertEquals(0.0, call("getDiskCacheSizeBytes").value as Double, 0.0)
  }

  @Test
  fun grayscaleDrawsTheDecorThroughAColourFilterLayer() {
    val decor = activity.window.decorView
    call("setGrayscaleEnabled", true)
    assertEquals(View.LAYER_TYPE_HARDWARE, decor.layerType)
    // The layer paint is private to View, so reflection is used to check that a colour matrix
    // filter was set on it.
    val paint = View::class.java.getDeclaredField("mLayerPaint").apply { isAccessible = true }.get(decor) as Paint
    assertTrue(paint.colorFilter is ColorMatrixColorFilter)
    call("setGrayscaleEnabled", false)
    assertEquals(View.LAYER_TYPE_NONE, decor.layerType)
  }

  @Test
  fun themeColoursOfTheFestivalImageTurnRed() {
    // Five theme colours fill pixels 0 to 4 and a colour outside that set fills pixel 5, so both
    // the recoloured and the untouched cases are checked.
    val theme = intArrayOf(0xff3889ff.toInt(), 0xff7e0606.toInt(), 0xff01ad65.toInt(), 0xfff88100.toInt(), 0xff177b00.toInt())
    val other = 0xff123456.toInt()
    val source = Bitmap.createBitmap(6, 1, Bitmap.Config.ARGB_8888)
    theme.forEachIndexed { x, c -> source.setPixel(x, 0, c) }
    source.setPixel(5, 0, other)
    // PNG is lossless, so the pixel values reach the module unchanged.
    val png = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    LocalHttpServer(mapOf("/tab.png" to (200 to png))).use { server ->
      val path = call("changeTopColorImageUri", server.url("/tab.png")).value as String
      assertTrue(path.startsWith("file://"))
      val saved = BitmapFactory.decodeFile(path.removePrefix("file://"))
      for (x in 0 until 5) assertEquals(0xffff4856.toInt(), saved.getPixel(x, 0))
      assertEquals(other, saved.getPixel(5, 0))

      val missing = call("changeTopColorImageUri", server.url("/missing.png"))
      // A non-200 response rejects with the HTTP status in the message.
      assertEquals("E_CHANGE_TOP_COLOR" to "http 404", missing.code to missing.message)
    }
    // A blank URL is rejected with "empty url" even though no server is running.
    assertEquals("empty url", call("changeTopColorImageUri", " ").message)
  }

  @Test
  fun wifiStateIsReported() {
    val wifi = context.getSystemService(WifiManager::class.java)!!
    // The shadow WifiManager honours this deprecated setter, which lets the test switch the
    // reported state.
    @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
    assertEquals(true, call("isWifiEnabled").value)
    @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
    assertEquals(false, call("isWifiEnabled").value)
  }

  @Test
  fun updateIsDownloadedWithProgressEvents() {
    // Bytes follow a repeating pattern of period 251, so a truncated or reordered copy fails
    // contentEquals.
    val apk = ByteArray(40_000) { (it % 251).toByte() }
    LocalHttpServer(mapOf("/dl/app-release.apk" to (200 to apk))).use { server ->
      val path = call("downloadApk", server.url("/dl/app-release.apk")).value as String
      // The file is saved under paipai/ in the external cache, named after the last path segment
      // of the URL.
      assertEquals(File(context.externalCacheDir, "paipai/app-release.apk").absolutePath, path)
      assertTrue(apk.contentEquals(File(path).readBytes()))
    }
    val events = Js.events("AppUpdateDownloadProgress").map { it.data as ReadableMap }
    // More than two events shows that progress is reported between the start and the end, not only
    // at completion.
    assertTrue(events.size > 2)
    assertTrue(events.last().getBoolean("complete"))
    val percents = events.map { it.getInt("progress") }
    assertEquals(100, percents.last())
    // Progress never goes down: the list must already be in sorted order.
    assertEquals(percents.sorted(), percents)

    // A URL with no slash has no file name to take, and the call is rejected with E_UPDATE_URL.
    val bad = call("downloadApk", "no-slash")
    assertEquals("E_UPDATE_URL", bad.code)
  }

  @Test
  fun installViewsTheApkThroughTheFileProvider() {
    // The APK is written under paipai/ in the external cache, which the file provider must be able
    // to share.
    val apk = File(context.externalCacheDir, "paipai/update.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
    // FileProvider keeps each authority's roots in a static cache; this test's app has new dirs.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    assertTrue(call("installApk", apk.absolutePath).resolved)
    val started: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("application/vnd.android.package-archive", started.type)
    assertEquals("content", started.data!!.scheme)
    assertEquals("com.nordario.paipai.fileprovider", started.data!!.authority)
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    // A path to a file that does not exist is rejected with E_INSTALL and "apk not found", before
    // any intent is started.
    val missing = call("installApk", File(context.externalCacheDir, "paipai/none.apk").absolutePath)
    assertEquals("E_INSTALL" to "apk not found", missing.code to missing.message)
  }
}
