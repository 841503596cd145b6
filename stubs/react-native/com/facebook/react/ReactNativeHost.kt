// Stand-in for React Native's ReactNativeHost: the app's list of packages and build flags.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean

  open val isNewArchEnabled: Boolean = false

  open val isHermesEnabled: Boolean = true
}
