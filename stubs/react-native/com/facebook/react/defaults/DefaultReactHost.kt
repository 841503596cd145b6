// Stand-in for React Native's DefaultReactHost: one shared host for the application.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  private var reactHost: ReactHostImpl? = null

  @JvmStatic
  @Synchronized
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    val application = context.applicationContext
    // Another application gets a new host here; React Native always returns its first host.
    reactHost?.takeIf { it.reactContext.baseContext === application }?.let { return it }
    return ReactHostImpl(application, reactNativeHost).also { reactHost = it }
  }
}
