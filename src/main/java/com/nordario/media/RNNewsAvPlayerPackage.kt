/*
 * Puts the native news video view into React Native. The package registers only a view manager,
 * which creates one RNNewsAvPlayerView for each JS component and forwards each declared prop
 * straight to the matching setter on that view. Events go the other way as direct events, all
 * under the single name onNativeVideoEvent.
 */
package com.nordario.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp

/** Registers the news video view; it has no native modules. */
class RNNewsAvPlayerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      listOf(RNNewsAvPlayerViewManager())
}

/** Makes RNNewsAvPlayerView for JS and passes each prop to the view's setter. */
class RNNewsAvPlayerViewManager : SimpleViewManager<RNNewsAvPlayerView>() {
  /**
   * The component name JS asks for; it has to match the JS binding exactly.
   */
  override fun getName(): String = "RNNewsAvPlayerView"

  override fun createViewInstance(reactContext: ThemedReactContext): RNNewsAvPlayerView =
      RNNewsAvPlayerView(reactContext)

  @ReactProp(name = "sourceURI")
  fun setSourceURI(view: RNNewsAvPlayerView, uri: String?) = view.setSourceURI(uri)

  @ReactProp(name = "referer")
  fun setReferer(view: RNNewsAvPlayerView, referer: String?) = view.setReferer(referer)

  /**
   * For primitive props such as paused, seekToSec and seekNonce, a value that JS removes reaches
   * the setter as React Native's default (false, 0.0 or 0), not as null.
   */
  @ReactProp(name = "paused")
  fun setPaused(view: RNNewsAvPlayerView, paused: Boolean) = view.setPaused(paused)

  @ReactProp(name = "seekToSec")
  fun setSeekToSec(view: RNNewsAvPlayerView, sec: Double) = view.setSeekToSec(sec)

  /**
   * React Native calls a prop setter only when the value changes, so sending the same seekToSec
   * twice reaches the view once; seekNonce is a separate prop that can change on every request.
   */
  @ReactProp(name = "seekNonce")
  fun setSeekNonce(view: RNNewsAvPlayerView, nonce: Int) = view.setSeekNonce(nonce)

  @ReactProp(name = "pipEnabled")
  fun setPipEnabled(view: RNNewsAvPlayerView, enabled: Boolean) = view.setPipEnabled(enabled)

  /** The view sends every event (vready, vt, vsize, verr) under this one name. */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
      mapOf("onNativeVideoEvent" to mapOf("registrationName" to "onNativeVideoEvent"))
}
