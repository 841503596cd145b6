package com.nordario.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import com.facebook.react.runtime.JsCall
import com.nordario.testing.Js
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech

/** As on a phone whose system TTS service answers: init `SUCCESS` on the main looper after construction. */
@Implements(TextToSpeech::class)
class PhoneTts : ShadowTextToSpeech() {
  @Implementation
  override fun initTts(): Int {
    Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
    return TextToSpeech.SUCCESS
  }
}

/**
 * The start: brings the app up under Robolectric as a phone's launcher would, then plays a file of
 * JavaScript-side calls (`-Dcalls=<file>`, see README) against the running React host and prints
 * what comes back. Only the host's part lives here; the app's logic is the app's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneTts::class])
class StartApp {
  private class Screen(val controller: ActivityController<out Activity>, val requestIntent: Intent?, val requestCode: Int)

  private val stack = ArrayList<Screen>()
  private val pending = ArrayList<Pair<String, JsCall>>()
  private var printedEvents = 0
  private val app = RuntimeEnvironment.getApplication()
  private val top: Activity
    get() = stack.last().controller.get()

  @Test
  fun start() {
    // As on a phone whose user has allowed the app's permissions.
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    // With a system TTS voice for Simplified Chinese, and external storage mounted.
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    open(launch, null, -1)
    println("started ${launch.component!!.className}")
    val file = System.getProperty("calls") ?: return
    for (raw in File(file).readLines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      try {
        run(line)
      } catch (e: Throwable) {
        println("error ${e.javaClass.simpleName}: ${e.message}")
      }
      settle()
    }
  }

  private fun run(line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when {
      word == "wait" -> passTime(rest.toLong())
      word == "back" -> top.onBackPressed()
      word == "tap" -> tap(rest)
      word == "view" -> {
        val target = rest.substringBefore(' ')
        val props = rest.substringAfter(' ', "{}").ifBlank { "{}" }
        val tag = target.toIntOrNull()
        if (tag != null) Js.host.updateView(tag, props) else println("view $target -> tag ${Js.host.createView(target, props)}")
      }
      else -> {
        val name = line.substringBefore('(')
        val args = JSONArray("[" + line.substringAfter('(').substringBeforeLast(')') + "]")
        pending += line to Js.host.call(name.substringBefore('.'), name.substringAfter('.'), args.toString())
        // Most calls settle at once; one that waits on a screen settles when the screen ends.
        val end = System.currentTimeMillis() + 3000
        while (pending.isNotEmpty() && System.currentTimeMillis() < end && !printSettled()) {
          Js.idle(10)
          Thread.sleep(2)
        }
      }
    }
  }

  /** Lets the time pass on the main looper and, for the app's own threads, on the clock. */
  private fun passTime(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 20L)
      Js.idle(step)
      Thread.sleep(step)
      left -= step
    }
  }

  private fun tap(idName: String) {
    val id = app.resources.getIdentifier(idName, "id", app.packageName)
    val view = if (id == 0) null else top.window.decorView.findViewById<View>(id)
    checkNotNull(view) { "no view with id $idName on ${top.javaClass.simpleName}" }.performClick()
  }

  /** Runs the main looper, prints new events, opens started screens and closes finished ones. */
  private fun settle() {
    repeat(10) {
      Js.idle(30)
      Js.host.events.drop(printedEvents).forEach { println(it) }
      printedEvents = Js.host.events.size
      val current = top
      val shadow = shadowOf(current)
      val forResult = shadow.nextStartedActivityForResult
      if (forResult != null && shadow.peekNextStartedActivity() === forResult.intent) shadow.nextStartedActivity
      val started = forResult?.intent ?: shadow.nextStartedActivity
      if (started != null) {
        val resolved = app.packageManager.resolveActivity(started, 0)?.activityInfo
        if (resolved?.packageName == app.packageName) open(started, current, forResult?.requestCode ?: -1)
        else println("started ${started.action} ${started.dataString}")
      }
      while (stack.size > 1 && top.isFinishing) close()
      printSettled()
    }
  }

  /** Prints the calls whose promise has settled (or whose run ended, without a promise). */
  private fun printSettled(): Boolean {
    val done = pending.filter { (_, call) -> call.run.isDone && call.promise?.settled != false }
    for ((line, call) in done) {
      try {
        call.run.get()
        call.promise?.let { println("$line -> $it") }
      } catch (e: ExecutionException) {
        println("$line -> error ${e.cause}")
      }
    }
    pending.removeAll(done)
    return done.isNotEmpty()
  }

  private fun open(intent: Intent, caller: Activity?, requestCode: Int) {
    val component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(component.name) as Class<out Activity>
    stack.lastOrNull()?.controller?.pause()
    stack += Screen(Robolectric.buildActivity(cls, Intent(intent).setClassName(app, component.name)).setup(), intent, requestCode)
    if (caller != null) println("opened ${cls.simpleName}")
  }

  private fun close() {
    val finished = stack.removeAt(stack.size - 1)
    val activity = finished.controller.get()
    finished.controller.pause()
    val caller = stack.last()
    if (finished.requestCode >= 0) {
      val shadow = shadowOf(activity)
      shadowOf(caller.controller.get()).receiveResult(finished.requestIntent, shadow.resultCode, shadow.resultIntent)
    }
    caller.controller.resume()
    finished.controller.stop().destroy()
    println("closed ${activity.javaClass.simpleName}")
  }
}
