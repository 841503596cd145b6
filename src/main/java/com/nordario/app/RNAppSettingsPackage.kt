/*
 * Exposes RNAppSettingsModule to React Native. The host adds this package to its package list, and
 * React Native calls createNativeModules for each React context it builds; the package contributes
 * no views.
 */
package com.nordario.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers RNAppSettingsModule as this package's only native module. */
class RNAppSettingsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNAppSettingsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
