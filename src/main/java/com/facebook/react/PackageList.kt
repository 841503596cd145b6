package com.facebook.react

import com.reactnativenavigation.NavigationPackage

/**
 * The packages that autolinking finds in this app's npm dependencies, as React Native's Gradle
 * plugin would generate this class.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(NavigationPackage())
}
