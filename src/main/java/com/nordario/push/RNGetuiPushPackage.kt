/*
 * Exposes RNGetuiPushModule to React Native. React Native calls createNativeModules for each React
 * context it builds; the package contributes no views.
 */
package com.nordario.push

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers RNGetuiPushModule as this package's only native module. */
class RNGetuiPushPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNGetuiPushModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
