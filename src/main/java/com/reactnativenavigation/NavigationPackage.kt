/*
 * Registers this library's native pieces with React Native. getModule creates the turbo navigation
 * module or the bottom-tabs custom row module by name, getReactModuleInfoProvider describes the
 * same two names so React Native can find them, and createViewManagers supplies the modal view
 * manager. Every getModule call also hands the Application and the current Activity to
 * BottomTabsCustomRowAttacher before it chooses a module.
 */
package com.reactnativenavigation

import android.app.Application

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager
import com.reactnativenavigation.customrow.BottomTabsCustomRowAttacher
import com.reactnativenavigation.customrow.BottomTabsCustomRowModule
import com.reactnativenavigation.options.LayoutFactory
import com.reactnativenavigation.react.NavigationTurboModule
import com.reactnativenavigation.react.modal.ModalViewManager

class NavigationPackage : BaseReactPackage() {
    @Suppress("DEPRECATION")
    override fun getModule(name: String, context: ReactApplicationContext): NativeModule? {
        // This hard cast throws ClassCastException when the application does not implement
        // ReactApplication. Its reactHost is what LayoutFactory receives.
        val reactApplication = context.applicationContext as ReactApplication
        (context.applicationContext as? Application)?.let { application ->
            BottomTabsCustomRowAttacher.registerOnce(application, context.currentActivity)
        }
        // These names must match the keys in getReactModuleInfoProvider; any other name returns
        // null.
        return when (name) {
            "RNNTurboModule" -> NavigationTurboModule(
                context,
                LayoutFactory(reactApplication.reactHost)
            )
            "RNNBottomTabsCustomRowModule" -> BottomTabsCustomRowModule(context)
            else -> null
        }
    }

    /**
     * Each ReactModuleInfo takes, in order, the name, the class name, canOverrideExistingModule,
     * needsEagerInit, isCxxModule and isTurboModule. By that order the custom row module is
     * created eagerly and is not a turbo module.
     */
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            mapOf(
                    "RNNTurboModule" to ReactModuleInfo(
                        "RNNTurboModule",
                        "RNNTurboModule",
                        false, // canOverrideExistingModule
                        false, // needsEagerInit
                        false, // isCxxModule
                        true // isTurboModule
                ),
                    "RNNBottomTabsCustomRowModule" to ReactModuleInfo(
                        "RNNBottomTabsCustomRowModule",
                        "RNNBottomTabsCustomRowModule",
                        false,
                        true,
                        false,
                        false
                )
        )
        }
    }
    /**
     * Only one view manager is registered, a ModalViewManager bound to the given context.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf<ViewManager<*, *>>().apply {
            add(ModalViewManager(reactContext))
        }
    }

}
