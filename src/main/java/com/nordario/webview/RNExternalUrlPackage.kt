/*
 * Registers the native module that exposes external URL handling to React Native; it adds no view
 * managers.
 */
package com.nordario.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers RNExternalUrlModule as this package's only native module. */
class RNExternalUrlPackage : ReactPackage {
    /**
     * Builds a new module bound to the given context each time React asks for the package's
     * modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNExternalUrlModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
