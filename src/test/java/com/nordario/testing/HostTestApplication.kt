package com.nordario.testing

import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.reactnativenavigation.NavigationApplication
import com.reactnativenavigation.react.NavigationReactNativeHost

/**
 * Until MainApplication compiles, tests run in this application: MainApplication's package list,
 * less the packages that are not built yet.
 */
class HostTestApplication : NavigationApplication() {
  override val reactNativeHost: ReactNativeHost =
      object : NavigationReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages +
                PACKAGES.mapNotNull { name ->
                  runCatching { Class.forName(name).getDeclaredConstructor().newInstance() as ReactPackage }.getOrNull()
                }

        override fun getUseDeveloperSupport() = false
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  companion object {
    val PACKAGES =
        listOf(
            "com.nordario.app.RNApplicationLabelPackage",
            "com.nordario.app.RNAppSettingsPackage",
            "com.nordario.paipai.RNPaipaiRecorderPackage",
            "com.nordario.tts.IflytekTtsPackage",
            "com.nordario.stat.RNUmengAnalyticsPackage",
            "com.nordario.push.RNGetuiPushPackage",
            "com.nordario.weixin.RNWeixinArticlePackage",
            "com.nordario.webview.RNExternalUrlPackage",
            "com.nordario.media.RNNewsAvPlayerPackage",
            "com.nordario.media.RNVideoPipPackage",
        )
  }
}
