package com.nordario.stat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/**
 * Process-wide Umeng state. The app key comes from JavaScript (RNUmengAnalytics.init); none is
 * shipped. The last key and channel that inited are kept, so the next start can pre-init before
 * JavaScript runs.
 */
object UmengBootstrap {
  private const val TAG = "Umeng"
  private const val PREFS = "umeng_bootstrap"
  private const val KEY_APP_KEY = "appKey"
  private const val KEY_CHANNEL = "channel"

  /** True once init succeeded; events and pages are skipped until then. */
  @Volatile
  var fullyInited = false
    private set

  @Volatile
  private var preInited = false

  @Volatile
  private var firstSessionResumed = false

  /** At app start: pre-inits only with a key kept by an earlier init. */
  fun preInitIfPossible(application: Application) {
    val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val appKey = prefs.getString(KEY_APP_KEY, null)
    if (appKey.isNullOrBlank()) {
      preInited = false
      Log.i(TAG, "preInit skip: no kept appKey")
      return
    }
    val channel = prefs.getString(KEY_CHANNEL, "") ?: ""
    preInited =
        try {
          UMConfigure.preInit(application, appKey, channel)
          true
        } catch (e: Exception) {
          Log.e(TAG, "preInit fail msg=${e.message}", e)
          false
        }
    Log.i(TAG, "preInit done=$preInited channel=$channel")
  }

  fun init(context: Context, appKey: String, channel: String): Boolean {
    if (appKey.isBlank()) {
      Log.w(TAG, "init skip: blank appKey")
      return false
    }
    val appContext = context.applicationContext
    return try {
      UMConfigure.init(appContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
      appContext
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_APP_KEY, appKey)
          .putString(KEY_CHANNEL, channel)
          .apply()
      fullyInited = true
      Log.i(TAG, "init done appKeyLen=${appKey.length} channel=$channel")
      true
    } catch (e: Exception) {
      Log.e(TAG, "init fail msg=${e.message}", e)
      false
    }
  }

  /**
   * The activity resumed before init never reached the SDK; it is reported once, after init.
   * Later resumes are the SDK's own.
   */
  fun resumeFirstSessionOnce(activity: Activity?) {
    if (!fullyInited || firstSessionResumed || activity == null) {
      return
    }
    firstSessionResumed = true
    MobclickAgent.onResume(activity)
    Log.i(TAG, "first session resumed activity=${activity.javaClass.simpleName}")
  }

  /** Ends the process session; the next session needs init again. */
  fun onKillProcess(context: Context) {
    if (!fullyInited) {
      return
    }
    MobclickAgent.onKillProcess(context)
    fullyInited = false
    firstSessionResumed = false
    Log.i(TAG, "process session killed")
  }

  fun buildDiagMap(context: Context): Map<String, String> {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return linkedMapOf(
        "fullyInited" to fullyInited.toString(),
        "preInited" to preInited.toString(),
        "initStatus" to UMConfigure.getInitStatus().toString(),
        "channel" to (prefs.getString(KEY_CHANNEL, "") ?: ""),
        // The key's length only, never the key.
        "appKeyLen" to (prefs.getString(KEY_APP_KEY, "") ?: "").length.toString())
  }
}
