/*
 * Exposes no view managers, only the two native modules, each built with the same application
 * context.
 */
package com.nordario.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the PiP and float-window native modules. */
class RNVideoPipPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()

  /**
   * A new module instance of each kind is created every time React Native calls this.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          RNVideoPipModule(reactContext),
          RNVideoFloatWindowModule(reactContext),
      )
}
