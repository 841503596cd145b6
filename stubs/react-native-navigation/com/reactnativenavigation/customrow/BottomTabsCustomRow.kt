// Stand-in for the navigation library's bottom-tabs custom row: its module and its one-time
// registration with the application.
package com.reactnativenavigation.customrow

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

object BottomTabsCustomRowAttacher {
  @Volatile
  var registeredWith: Application? = null
    private set

  @JvmStatic
  @Synchronized
  fun registerOnce(application: Application, activity: Activity?) {
    if (registeredWith == null) registeredWith = application
  }
}

class BottomTabsCustomRowModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "RNNBottomTabsCustomRowModule"
}
