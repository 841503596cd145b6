/*
 * Exposes RNUmengAnalyticsModule to React Native. React Native calls createNativeModules for each
 * React context it builds; the package adds no view managers.
 */
package com.nordario.stat

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers RNUmengAnalyticsModule as this package's only native module. */
class RNUmengAnalyticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNUmengAnalyticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
