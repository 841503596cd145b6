/*
 * Exposes the GeTui push SDK to React Native as the RNGetuiPush module and sends native push
 * events back to JavaScript. JavaScript calls initialize first, which starts the SDK with
 * GeTuiPushService and routes its callbacks to GeTuiIntentService. The other methods wrap
 * PushManager calls in promises. The companion keeps the latest module in a static instance, so
 * code without a module reference, such as the intent service, can emit events through that
 * module's React context.
 */
package com.nordario.push

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.igexin.sdk.PushManager

class RNGetuiPushModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun initialize(promise: Promise) {
    try {
      val appContext = reactContext.applicationContext
      // Passing the application context means the SDK holds no short-lived Activity context.
      PushManager.getInstance().initialize(appContext, GeTuiPushService::class.java)
      PushManager.getInstance().registerPushIntentService(appContext, GeTuiIntentService::class.java)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_GETUI_INIT", e.message, e)
    }
  }

  @ReactMethod
  fun turnOnPush(promise: Promise) {
    try {
      PushManager.getInstance().turnOnPush(reactContext.applicationContext)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_GETUI_ON", e.message, e)
    }
  }

  @ReactMethod
  fun turnOffPush(promise: Promise) {
    try {
      PushManager.getInstance().turnOffPush(reactContext.applicationContext)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_GETUI_OFF", e.message, e)
    }
  }

  @ReactMethod
  fun getLaunchPushData(promise: Promise) {
    // Resolves null when nothing has been stored in launchPushData.
    promise.resolve(launchPushData)
  }

  /** 获取个推 cid，失败时返回空字符串 */
  @ReactMethod
  fun getClientId(promise: Promise) {
    try {
      val cid = PushManager.getInstance().getClientid(reactContext.applicationContext)
      promise.resolve(cid ?: "")
    } catch (_: Exception) {
      promise.resolve("")
    }
  }

  override fun invalidate() {
    // Clears the static reference only while it still points at this module, so an older module
    // torn down after a newer one was created leaves the newer one in place.
    if (instance === this) {
      instance = null
    }
    super.invalidate()
  }

  companion object {
    const val NAME = "RNGetuiPush"
    const val EVENT_SHOW = "GetuiPushShow"
    const val EVENT_CLICK = "GetuiPushClick"

    @Volatile
    private var instance: RNGetuiPushModule? = null

    @Volatile
    var launchPushData: String? = null

    private fun emit(context: ReactApplicationContext?, event: String, payload: String) {
      // Events are dropped without error when no module has registered itself or when its React
      // instance is not active.
      if (context != null && context.hasActiveReactInstance()) {
        val params = Arguments.createMap().apply { putString("payload", payload) }
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
      }
    }

    fun emitPushShow(payload: String) {
      emit(instance?.reactContext, EVENT_SHOW, payload)
    }

    fun emitPushClick(payload: String) {
      emit(instance?.reactContext, EVENT_CLICK, payload)
    }
  }

  init {
    // Each new module becomes the event target and replaces any earlier one.
    instance = this
  }
}
