// Stand-in for React Native's ThemedReactContext: the activity's theme, the app's React context.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) :
    ReactContext(base) {
  override val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  override fun hasActiveReactInstance(): Boolean = reactApplicationContext.hasActiveReactInstance()

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      reactApplicationContext.getJSModule(jsInterface)
}
