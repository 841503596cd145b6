package com.nordario.testing

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.runtime.JsCall
import com.facebook.react.runtime.JsEvent
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.RecordedPromise
import java.time.Duration
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the React host stand-in as the JS side would, for tests and the start. */
object Js {
  val host: ReactHostImpl
    get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ReactHostImpl

  /** Calls `module.method(args)` and waits until its promise settles (or its run ends). */
  fun call(module: String, method: String, vararg args: Any?): RecordedPromise? =
      await(host.call(module, method, JSONArray(args.map { Arguments.toJson(it) }).toString()))

  fun await(call: JsCall, timeoutMs: Long = 15_000): RecordedPromise? {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      if (call.run.isDone) {
        try {
          call.run.get()
        } catch (e: ExecutionException) {
          throw e.cause!!
        }
        if (call.promise == null || call.promise!!.settled) return call.promise
      }
      check(System.currentTimeMillis() < end) { "call did not settle" }
      idle(10)
      Thread.sleep(2)
    }
  }

  /** Lets `ms` pass on the main looper. */
  fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  }

  /** Idles until `done` holds, failing after `timeoutMs` of real time. */
  fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "condition not reached" }
      idle(10)
      Thread.sleep(2)
    }
  }

  fun events(name: String): List<JsEvent> = host.events.filter { it.name == name }
}
