// Stand-in for React Native's view managers: each makes one kind of native view for JS.
package com.facebook.react.uimanager

import android.view.View
import android.view.ViewGroup

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T

  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  open fun onDropViewInstance(view: T) {}
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

abstract class ViewGroupManager<T : ViewGroup> : ViewManager<T, Any>()
