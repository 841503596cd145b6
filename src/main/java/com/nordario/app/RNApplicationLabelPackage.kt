/*
 * Gives JavaScript the app's display label. The package registers one module, and that module's
 * single promise-based method reads the label from the package manager and resolves it as a
 * string.
 */
package com.nordario.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager

/** Registers RNApplicationLabelModule as this package's only native module. */
class RNApplicationLabelPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNApplicationLabelModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}

/** The app's label as the system shows it. */
class RNApplicationLabelModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun getApplicationLabel(promise: Promise) {
        val pm = reactContext.packageManager
        // The package manager returns a CharSequence, so it is turned into a String before it
        // crosses the bridge. This method has no reject path: it can only resolve.
        promise.resolve(pm.getApplicationLabel(reactContext.applicationInfo).toString())
    }

    companion object {
        /**
         * JavaScript looks the module up under this name, so renaming it breaks the JS side.
         */
        const val NAME = "RNApplicationLabel"
    }
}
