// Stand-in for React Native's host (React Native is not served here). It does the host's duties
// for this app: one ReactApplicationContext; modules and view managers made from the packages of
// ReactNativeHost.getPackages(); the current activity, its lifecycle and results kept in step; and
// the JS side: @ReactMethods run by module and method name with JSON arguments, promises and
// events recorded for whoever drives the host, views made by their view managers with @ReactProp
// props and react tags as ids.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSModuleProvider
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

/** One event sent to JS: by name, or by name to a view's react tag. */
class JsEvent(val name: String, val tag: Int?, val data: Any?) {
  val json: String
    get() = Arguments.toJson(data).toString()

  override fun toString() = if (tag == null) "event $name $json" else "event $name $tag $json"
}

/** A promise as JS holds it: settled once, by resolve or reject. */
class RecordedPromise : Promise {
  @Volatile var settled = false
    private set
  @Volatile var resolved = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(true, value, null, null)

  override fun reject(code: String, message: String?) = settle(false, null, code, message)

  override fun reject(code: String, message: String?, throwable: Throwable?) =
      settle(false, null, code, message ?: throwable?.toString())

  @Synchronized
  private fun settle(ok: Boolean, value: Any?, code: String?, message: String?) {
    if (settled) return
    this.value = value
    this.code = code
    this.message = message
    resolved = ok
    settled = true
  }

  override fun toString() =
      when {
        !settled -> "pending"
        resolved -> "resolve ${Arguments.toJson(value)}"
        else -> "reject $code $message"
      }
}

/** One @ReactMethod call: its promise (null for methods without one) and its run. */
class JsCall(val promise: RecordedPromise?, val run: Future<*>)

class ReactHostImpl(context: Context, private val reactNativeHost: ReactNativeHost) : ReactHost {
  val reactContext = ReactApplicationContext(context)
  val packages = ArrayList<ReactPackage>()
  val events = CopyOnWriteArrayList<JsEvent>()

  /** The view that JS-made views are added to; the hosting activity sets it. */
  var rootView: ViewGroup? = null

  private val modules = LinkedHashMap<String, NativeModule>()
  private val lazyModules = LinkedHashMap<String, BaseReactPackage>()
  private val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()
  private val views = HashMap<Int, Pair<View, ViewManager<*, *>>>()
  private var nextTag = 2
  private val nativeModulesThread =
      Executors.newSingleThreadExecutor { r -> Thread(r, "mqt_native_modules").apply { isDaemon = true } }
  @Volatile private var started = false

  override val currentReactContext: ReactContext?
    get() = if (started) reactContext else null

  @Synchronized
  override fun start() {
    if (started) return
    started = true
    reactContext.jsModuleProvider =
        object : JSModuleProvider {
          override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsModule(jsInterface)
        }
    packages.addAll(reactNativeHost.getPackages())
    for (pkg in packages) {
      if (pkg is BaseReactPackage) {
        for (info in pkg.getReactModuleInfoProvider().getReactModuleInfos().values) {
          if (info.needsEagerInit) {
            pkg.getModule(info.name, reactContext)?.let { modules[it.getName()] = it }
          } else {
            lazyModules[info.name] = pkg
          }
        }
      } else {
        pkg.createNativeModules(reactContext).forEach { modules[it.getName()] = it }
      }
      pkg.createViewManagers(reactContext).forEach { viewManagers[it.getName()] = it }
    }
  }

  /** Names of the modules made so far (eager and already used ones). */
  @Synchronized
  fun createdModuleNames(): Set<String> = LinkedHashSet(modules.keys)

  @Synchronized
  fun moduleNames(): Set<String> = LinkedHashSet(modules.keys + lazyModules.keys)

  fun viewManagerNames(): Set<String> = LinkedHashSet(viewManagers.keys)

  @Synchronized
  fun getNativeModule(name: String): NativeModule? =
      modules[name]
          ?: lazyModules.remove(name)?.getModule(name, reactContext)?.also { modules[name] = it }

  /** Runs `module.method(args)` on the native modules thread, as JS would call it. */
  fun call(moduleName: String, methodName: String, argsJson: String = "[]"): JsCall {
    val module = getNativeModule(moduleName) ?: throw IllegalArgumentException("no module $moduleName")
    val method =
        module.javaClass.methods.firstOrNull {
          it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: throw IllegalArgumentException("no @ReactMethod $moduleName.$methodName")
    val types = method.parameterTypes
    val promise = if (types.lastOrNull() == Promise::class.java) RecordedPromise() else null
    val args = JSONArray(argsJson)
    val values = Array(types.size) { i -> if (promise != null && i == types.size - 1) promise else fromJs(args.opt(i), types[i]) }
    val run = nativeModulesThread.submit { invoke(method, module, values) }
    return JsCall(promise, run)
  }

  /** Makes a view with the named view manager, adds it to the root and returns its react tag. */
  fun createView(managerName: String, propsJson: String = "{}"): Int {
    @Suppress("UNCHECKED_CAST")
    val manager = (viewManagers[managerName] ?: throw IllegalArgumentException("no view manager $managerName")) as ViewManager<View, *>
    val base: Context = reactContext.currentActivity ?: reactContext
    val view = manager.createViewInstance(ThemedReactContext(reactContext, base))
    val tag = nextTag
    nextTag += 2
    view.id = tag
    views[tag] = view to manager
    applyProps(tag, propsJson)
    (rootView ?: throw IllegalStateException("no React root view"))
        .addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return tag
  }

  fun view(tag: Int): View? = views[tag]?.first

  /** Sets props on the view with this tag through its manager's @ReactProp setters. */
  fun updateView(tag: Int, propsJson: String) = applyProps(tag, propsJson)

  private fun applyProps(tag: Int, propsJson: String) {
    val (view, manager) = views[tag] ?: throw IllegalArgumentException("no view $tag")
    val props = JSONObject(propsJson)
    for (name in props.keys()) {
      val setter =
          manager.javaClass.methods.firstOrNull { it.getAnnotation(ReactProp::class.java)?.name == name }
              ?: continue
      invoke(setter, manager, arrayOf(view, fromJs(props.opt(name), setter.parameterTypes[1])))
    }
  }

  override fun onHostResume(activity: Activity?) {
    start()
    reactContext.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity?) {
    reactContext.onHostPause()
  }

  override fun onHostDestroy(activity: Activity?) {
    if (reactContext.currentActivity === activity) reactContext.onHostDestroy()
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    reactContext.onNewIntent(intent)
  }

  private fun invoke(method: Method, target: Any, values: Array<Any?>) {
    try {
      method.invoke(target, *values)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  private fun <T : JavaScriptModule> jsModule(jsInterface: Class<T>): T =
      jsInterface.cast(
          Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
            when (method.name) {
              "emit" -> events.add(JsEvent(args[0] as String, null, args.getOrNull(1)))
              "receiveEvent" -> events.add(JsEvent(args[1] as String, args[0] as Int, args[2]))
              "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
              "equals" -> return@newProxyInstance proxy === args[0]
              "toString" -> return@newProxyInstance jsInterface.simpleName
            }
            null
          })

  /** A JSON value as the Java type a @ReactMethod or @ReactProp parameter takes. */
  private fun fromJs(json: Any?, type: Class<*>): Any? {
    val value = Arguments.fromJson(json)
    return when (type) {
      Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> value as Boolean? ?: false
      Int::class.javaPrimitiveType, java.lang.Integer::class.java -> (value as Number? ?: 0).toInt()
      Double::class.javaPrimitiveType, java.lang.Double::class.java -> (value as Number? ?: 0).toDouble()
      Float::class.javaPrimitiveType, java.lang.Float::class.java -> (value as Number? ?: 0).toFloat()
      Long::class.javaPrimitiveType, java.lang.Long::class.java -> (value as Number? ?: 0).toLong()
      String::class.java -> value?.toString()
      ReadableMap::class.java -> value as ReadableMap?
      ReadableArray::class.java -> value as ReadableArray?
      else -> throw IllegalArgumentException("unsupported parameter type ${type.name}")
    }
  }
}
