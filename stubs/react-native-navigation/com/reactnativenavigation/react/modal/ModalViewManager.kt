// Stand-in for react-native-navigation's modal view manager.
package com.reactnativenavigation.react.modal

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class ModalViewManager(val reactContext: ReactContext) : ViewGroupManager<FrameLayout>() {
  override fun getName(): String = "RNNModalViewManager"

  /**
   * A plain FrameLayout here; the library's manager presents a modal.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout = FrameLayout(reactContext)
}
