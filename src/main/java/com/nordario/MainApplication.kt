/*
 * Configures the React Native host: autolinked packages plus the app's own native packages, the
 * "index" JS entry, the new architecture and Hermes on, and developer support off. The React host
 * is derived from that native host. At process start, the app installs a crop-window fix,
 * pre-initializes analytics where possible and warms up the TTS engine.
 */
package com.nordario

import com.nordario.media.UCropWindowFix
import com.nordario.media.RNNewsAvPlayerPackage
import com.nordario.media.RNVideoPipPackage
import com.nordario.app.RNAppSettingsPackage
import com.nordario.app.RNApplicationLabelPackage
import com.nordario.paipai.RNPaipaiRecorderPackage
import com.nordario.push.RNGetuiPushPackage
import com.nordario.stat.RNUmengAnalyticsPackage
import com.nordario.stat.UmengBootstrap
import com.nordario.tts.IflytekTtsModule
import com.nordario.tts.IflytekTtsPackage
import com.nordario.webview.RNExternalUrlPackage
import com.nordario.weixin.RNWeixinArticlePackage
import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.reactnativenavigation.NavigationApplication
import com.reactnativenavigation.react.NavigationReactNativeHost

class MainApplication : NavigationApplication() {

    override val reactNativeHost: ReactNativeHost = object : NavigationReactNativeHost(this@MainApplication) {
        override fun getPackages(): List<ReactPackage> {
          // The autolinked list is extended in place, and the custom packages follow it in this
          // order.
          val packages = PackageList(this).packages
          packages.add(RNApplicationLabelPackage())
          packages.add(RNAppSettingsPackage())
          packages.add(RNPaipaiRecorderPackage())
          packages.add(IflytekTtsPackage())
          packages.add(RNUmengAnalyticsPackage())
          packages.add(RNGetuiPushPackage())
          packages.add(RNWeixinArticlePackage())
          packages.add(RNExternalUrlPackage())
          packages.add(RNNewsAvPlayerPackage())
          packages.add(RNVideoPipPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        // Developer support is off for every build type, not tied to a debug flag.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
    }

    override val reactHost: ReactHost
      get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
      super.onCreate()
      UCropWindowFix.install(this)
      UmengBootstrap.preInitIfPossible(this)
      IflytekTtsModule.warmUp(this)
    }

    override fun onTerminate() {
      // Android calls onTerminate only in emulated process environments, so on devices the kill
      // report comes from the activity's onDestroy.
      UmengBootstrap.onKillProcess(this)
      super.onTerminate()
    }
}
