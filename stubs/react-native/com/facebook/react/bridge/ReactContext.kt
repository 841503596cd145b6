// Stand-in for React Native's ReactContext and ReactApplicationContext: the context modules get,
// which knows the current activity, forwards its lifecycle and results, and reaches the JS side.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** The JS side as the host stand-in provides it. */
interface JSModuleProvider {
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleListeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArraySet<ActivityEventListener>()
  private val uiHandler = Handler(Looper.getMainLooper())

  /**
   * Held strongly here; React Native's ReactContext keeps the current activity in a WeakReference.
   */
  @Volatile
  private var activity: Activity? = null

  /** Set by the host while the React instance runs. */
  @Volatile
  var jsModuleProvider: JSModuleProvider? = null

  open val currentActivity: Activity?
    get() = activity

  open fun hasActiveReactInstance(): Boolean = jsModuleProvider != null

  open fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      (jsModuleProvider ?: throw IllegalStateException("no active React instance"))
          .getJSModule(jsInterface)

  fun runOnUiQueueThread(runnable: Runnable) {
    uiHandler.post(runnable)
  }

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    // A listener added while the host is resumed gets no onHostResume until the next resume here;
    // React Native's ReactContext calls it at once on the UI queue.
    lifecycleListeners.add(listener)
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners.remove(listener)
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityListeners.remove(listener)
  }

  fun onHostResume(activity: Activity?) {
    this.activity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    activity = null
    lifecycleListeners.forEach { it.onHostDestroy() }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    activityListeners.forEach { it.onNewIntent(intent) }
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
