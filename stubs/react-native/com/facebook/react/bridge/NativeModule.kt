// Stand-in for React Native's native module types (React Native is not served here).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

/** Marks a JS-side interface that native code calls through ReactContext.getJSModule. */
interface JavaScriptModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
  protected val currentActivity: android.app.Activity?
    get() = reactApplicationContext.currentActivity

  override fun invalidate() {}
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?)

  fun onNewIntent(intent: android.content.Intent)
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
