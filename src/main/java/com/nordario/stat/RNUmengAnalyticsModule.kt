/*
 * Bridges the Umeng analytics SDK to React Native as the RNUmengAnalytics module. init runs
 * UmengBootstrap.init on the main thread. On success it resumes the first session for the current
 * Activity and resolves with a diagnostics map. Event and page calls check
 * UmengBootstrap.fullyInited first and are skipped before initialization. Other SDK calls run on
 * the main thread through runOnMain, and event params are converted to string attributes before
 * they are reported. Event failures resolve as ok=false maps, while a failed init rejects.
 */
package com.nordario.stat

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.HashMap

class RNUmengAnalyticsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Main-looper handler created once per module; runOnMain posts work through it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun getName(): String = NAME

  @ReactMethod
  fun init(appKey: String, channel: String, promise: Promise) {
    // Only the key length is logged, so the key itself does not appear in Logcat.
    Log.i(TAG, "JS init request appKeyLen=${appKey.length} channel=$channel")
    runOnMain {
      val ok = UmengBootstrap.init(reactContext, appKey, channel)
      if (ok) {
        UmengBootstrap.resumeFirstSessionOnce(currentActivity)
        val diag = diagToWritable(UmengBootstrap.buildDiagMap(reactContext))
        Log.i(TAG, "JS init result ${diag}")
        promise.resolve(diag)
      } else {
        promise.reject("E_UMENG_INIT", "Umeng init failed (see Logcat tag=Umeng)", null)
      }
    }
  }

  @ReactMethod
  fun onEventObject(eventName: String, params: ReadableMap?, promise: Promise) {
    // The check runs on the calling thread before anything is posted, so an event sent before init
    // finishes resolves at once with reason not_inited instead of being queued.
    if (!UmengBootstrap.fullyInited) {
      Log.w(TAG, "event skip (not inited): $eventName")
      promise.resolve(
          Arguments.createMap().apply {
            putBoolean("ok", false)
            putString("eventName", eventName)
            putString("reason", "not_inited")
            putString("sdkHasServerCallback", "false")
          })
      return
    }
    runOnMain {
      try {
        val map = readableMapToUmengAttributes(params)
        Log.i(TAG, "event report name=$eventName params=$map")
        // The string attributes are copied into a HashMap<String, Any> to match the SDK parameter
        // type.
        MobclickAgent.onEventObject(reactContext.applicationContext, eventName, HashMap<String, Any>(map))
        val diag = diagToWritable(UmengBootstrap.buildDiagMap(reactContext))
        diag.putBoolean("ok", true)
        diag.putString("eventName", eventName)
        diag.putInt("paramCount", map.size)
        diag.putString("dispatch", "local_ok")
        diag.putString(
            "note",
            "No server ack from Umeng SDK; local dispatch done. initStatus=${UMConfigure.getInitStatus()}")
        Log.i(
            TAG,
            "event result name=$eventName ok=true initStatus=${UMConfigure.getInitStatus()} paramCount=${map.size} (no server callback)")
        promise.resolve(diag)
      } catch (e: Exception) {
        Log.e(TAG, "event fail name=$eventName msg=${e.message}", e)
        // Conversion or SDK exceptions resolve instead of rejecting, so JavaScript callers see
        // ok=false with the exception message, or "exception" when the message is null, as the
        // reason.
        promise.resolve(
            Arguments.createMap().apply {
              putBoolean("ok", false)
              putString("eventName", eventName)
              putString("reason", e.message ?: "exception")
              putString("sdkHasServerCallback", "false")
            })
      }
    }
  }

  @ReactMethod
  fun onPageStart(pageName: String) {
    // Page calls have no promise, so a skipped or failed call shows up only in Logcat.
    if (!UmengBootstrap.fullyInited) {
      Log.w(TAG, "pageStart skip (not inited): $pageName")
      return
    }
    runOnMain {
      try {
        Log.i(TAG, "pageStart report page=$pageName")
        MobclickAgent.onPageStart(pageName)
        Log.i(TAG, "pageStart dispatched page=$pageName")
      } catch (e: Exception) {
        Log.e(TAG, "pageStart fail page=$pageName msg=${e.message}", e)
      }
    }
  }

  @ReactMethod
  fun onPageEnd(pageName: String) {
    if (!UmengBootstrap.fullyInited) {
      Log.w(TAG, "pageEnd skip (not inited): $pageName")
      return
    }
    runOnMain {
      try {
        Log.i(TAG, "pageEnd report page=$pageName")
        MobclickAgent.onPageEnd(pageName)
        Log.i(TAG, "pageEnd dispatched page=$pageName")
      } catch (e: Exception) {
        Log.e(TAG, "pageEnd fail page=$pageName msg=${e.message}", e)
      }
    }
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    // Builds diagnostics on the calling thread without runOnMain and without checking fullyInited.
    val diag = UmengBootstrap.buildDiagMap(reactContext)
    promise.resolve(diagToWritable(diag))
  }

  /**
   * Runs the block inline on the main thread and posts it otherwise, so callers cannot assume the
   * block has run when runOnMain returns.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post(block)
    }
  }

  /**
   * Turns JS params into string-only attributes; a null map yields an empty map.
   */
  private fun readableMapToUmengAttributes(options: ReadableMap?): HashMap<String, String> {
    val result = HashMap<String, String>()
    if (options == null) {
      return result
    }
    val it = options.keySetIterator()
    while (it.hasNextKey()) {
      val key = it.nextKey()
      when (options.getType(key)) {
        // Null becomes an empty string, so the key is still reported.
        ReadableType.Null -> result[key] = ""
        ReadableType.Boolean -> result[key] = options.getBoolean(key).toString()
        ReadableType.Number -> {
          val d = options.getDouble(key)
          val l = d.toLong()
          // Whole numbers lose the fraction, so 3.0 becomes "3" while 2.5 stays "2.5". A value
          // beyond the Long range, such as 1e20, saturates in toLong, fails the equality check and
          // keeps its double text "1.0E20".
          result[key] = if (d == l.toDouble()) l.toString() else d.toString()
        }
        ReadableType.String -> result[key] = options.getString(key) ?: ""
        // A nested map or array is flattened through its plain Java form, for example "{a=1}".
        else -> result[key] = options.toHashMap()[key].toString()
      }
    }
    return result
  }

  /**
   * Copies each diagnostics entry as a string into a map that React Native can pass to JavaScript.
   */
  private fun diagToWritable(diag: Map<String, String>): WritableMap {
    val m = Arguments.createMap()
    for ((k, v) in diag) {
      m.putString(k, v)
    }
    return m
  }

  companion object {
    const val NAME = "RNUmengAnalytics"

    private const val TAG = "Umeng"
  }

}
