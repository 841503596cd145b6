// Stand-in for react-native-navigation's turbo module: JS drives screen layouts through it.
package com.reactnativenavigation.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.reactnativenavigation.options.LayoutFactory

class NavigationTurboModule(reactContext: ReactApplicationContext, val layoutFactory: LayoutFactory) :
    ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "RNNTurboModule"
}
