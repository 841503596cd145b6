// Stand-in for React Native's DefaultReactHost: one shared host per process.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  private var reactHost: ReactHost? = null

  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      reactHost ?: ReactHostImpl(context.applicationContext, reactNativeHost).also { reactHost = it }
}
