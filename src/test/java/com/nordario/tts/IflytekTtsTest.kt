/*
 * Tests the IflytekTts React module against Robolectric's TextToSpeech shadow, calling it through
 * Js the way the JS side would. EngineTts records each utterance id, so play can replay one engine
 * callback (start, range, done) for a chosen piece and then drain the main looper. UnboundTts
 * instead answers ERROR while the TextToSpeech is still being built. speak starts a call, waits
 * for the TTS instance, gives the init answer when needed and then awaits the promise. Assertions
 * read promise values, emitted events, getPlaybackState and the VoiceUtils singleton.
 */
package com.nordario.tts

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Arguments
import com.facebook.react.runtime.RecordedPromise
import com.iflytek.cloud.SynthesizerListener
import com.nordario.testing.Js
import com.nordario.MainActivity
import java.lang.reflect.Proxy
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The system TTS as a device has it; the test plays the engine's callbacks itself. */
@Implements(TextToSpeech::class)
open class EngineTts : ShadowTextToSpeech() {
  /**
   * Utterance ids in the order speak was called; play indexes this list, so piece i is the i-th
   * queued chunk.
   */
  val ids = ArrayList<String>()

  @Implementation
  override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int {
    ids += utteranceId
    // The id is kept in ids and the shadow gets null in its place.
    return super.speak(text, queueMode, params, null)
  }
}

/** A device where no engine binds: Android answers ERROR from inside the constructor. */
@Implements(TextToSpeech::class)
class UnboundTts : EngineTts() {
  /**
   * The TextToSpeech being built, whose private init listener is read by reflection.
   */
  @RealObject lateinit var real: TextToSpeech

  @Implementation
  override fun initTts(): Int {
    // The listener runs while the constructor is still executing, so any field the module assigns
    // from that constructor is still unset when onInit(ERROR) arrives.
    ReflectionHelpers.getField<TextToSpeech.OnInitListener>(real, "mInitListener").onInit(TextToSpeech.ERROR)
    return TextToSpeech.ERROR
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineTts::class])
class IflytekTtsTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    // Makes simplified Chinese available on the shadow; the engines test resets this to take
    // Chinese away.
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
    // Setting up the activity brings up the React host whose IflytekTts module every test calls.
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /**
   * Starts a call without waiting for it, for tests that must act on the engine before the promise
   * settles.
   */
  private fun start(method: String, vararg args: Any?) =
      Js.host.call("IflytekTts", method, JSONArray(args.map { Arguments.toJson(it) }).toString())

  /**
   * Shadow of the newest TextToSpeech, the one the module created last.
   */
  private fun tts(): EngineTts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())

  /** Speaks through the system TTS, which reports itself initialised when first made. */
  private fun speak(method: String, vararg args: Any?): RecordedPromise {
    val call = start(method, *args)
    Js.idleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    // SUCCESS is delivered only while no progress listener is set, so the init answer is never
    // given twice.
    if (tts().utteranceProgressListener == null) tts().onInitListener.onInit(TextToSpeech.SUCCESS)
    return Js.await(call)!!
  }

  private fun filter(action: String) = IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) }

  private fun state() = Js.call("IflytekTts", "getPlaybackState")!!.value

  private fun events(name: String) = Js.events(name).map { JSONObject(it.json) }

  /** Plays one callback of the engine for piece [i] of the spoken utterances. */
  private fun play(i: Int, step: (android.speech.tts.UtteranceProgressListener, String) -> Unit) {
    step(tts().utteranceProgressListener, tts().ids[i])
    // Runs whatever the module posted to the main looper in answer to the callback, before the
    // test asserts.
    Js.idle()
  }

  @Test
  fun speaksToCompletionWithEventsAndStates() {
    // The text goes out as one piece, so one utterance and one completion are expected.
    val p = speak("speak", "今天有雨。明天晴。")
    assertTrue(p.value as Boolean)
    assertEquals(Locale.SIMPLIFIED_CHINESE, tts().currentLanguage)
    assertEquals(listOf("今天有雨。明天晴。"), tts().spokenTextList)
    assertEquals(VoiceUtils.STATE_PLAYING, state())
    assertEquals("ready", Js.call("IflytekTts", "getInitStatus")!!.value)
    play(0) { l, id -> l.onStart(id) }
    play(0) { l, id -> l.onRangeStart(id, 5, 8, 0) }
    play(0) { l, id -> l.onDone(id) }
    // onStart reports the start of the piece, 0, and onRangeStart its start offset, 5.
    assertEquals(listOf(0, 5), events(NewsTtsEngine.EVENT_PROGRESS).map { it.getInt("beginPos") })
    assertEquals(1, events(NewsTtsEngine.EVENT_COMPLETED).size)
    assertEquals(VoiceUtils.STATE_COMPLETE, state())
    // The module's state and the VoiceUtils singleton must agree.
    assertEquals(VoiceUtils.STATE_COMPLETE, VoiceUtils.getInstance().state)
  }

  @Test
  fun partialPauseResumeStopDestroy() {
    val text = "第一句。第二句。第三句。"
    // Offset 4 skips the first four-character sentence, so speech starts at the second one.
    speak("speakPartial", text, 4)
    assertEquals("第二句。第三句。", tts().lastSpokenText)
    play(0) { l, id -> l.onRangeStart(id, 4, 8, 0) }
    // Range start 4 inside the spoken text plus the offset 4 gives beginPos 8.
    assertEquals(8, events(NewsTtsEngine.EVENT_PROGRESS).last().getInt("beginPos"))

    assertEquals(true, Js.call("IflytekTts", "pause")!!.value)
    assertTrue(tts().isStopped)
    assertEquals(VoiceUtils.STATE_PAUSE, state())
    // Pause keeps the last reported position, 8, and stops the engine.
    assertEquals(8, events(NewsTtsEngine.EVENT_PAUSED).single().getInt("position"))
    // A late callback of the stopped utterance changes nothing.
    play(0) { l, id -> l.onDone(id) }
    assertEquals(VoiceUtils.STATE_PAUSE, state())

    assertEquals(true, Js.call("IflytekTts", "resume")!!.value)
    // Resuming from 8 speaks only the last sentence, characters 8 to 11.
    assertEquals("第三句。", tts().lastSpokenText)
    assertEquals(VoiceUtils.STATE_PLAYING, state())
    play(1) { l, id -> l.onStart(id) }
    // onStart of the resumed piece reports the resume offset, 8, not 0.
    assertEquals(8, events(NewsTtsEngine.EVENT_PROGRESS).last().getInt("beginPos"))

    assertEquals(true, Js.call("IflytekTts", "stop")!!.value)
    assertEquals(VoiceUtils.STATE_IDLE, state())
    play(1) { l, id -> l.onDone(id) }
    // After stop, a done callback for the running utterance emits no completion.
    assertTrue(events(NewsTtsEngine.EVENT_COMPLETED).isEmpty())

    assertEquals(true, Js.call("IflytekTts", "destroy")!!.value)
    assertTrue(tts().isShutdown)
    assertEquals("idle", Js.call("IflytekTts", "getInitStatus")!!.value)
  }

  @Test
  fun longTextIsQueuedInPiecesAndCompletesAfterTheLast() {
    // 1000 characters, split into pieces of at most 400: 400, 400 and 200.
    val text = "新闻".repeat(500)
    speak("speak", text)
    assertEquals(listOf(400, 400, 200), tts().spokenTextList.map { it.length })
    assertEquals(text, tts().spokenTextList.joinToString(""))
    // queueMode holds the last call's mode; QUEUE_ADD lines the pieces up behind one another.
    assertEquals(TextToSpeech.QUEUE_ADD, tts().queueMode)
    play(1) { l, id -> l.onStart(id) }
    // Piece 1 begins at character 400 of the whole text; it is the only progress event because
    // onStart of piece 0 was never played.
    assertEquals(400, events(NewsTtsEngine.EVENT_PROGRESS).single().getInt("beginPos"))
    play(0) { l, id -> l.onDone(id) }
    play(1) { l, id -> l.onDone(id) }
    // Done for the first two pieces leaves playback running; only done of the last piece completes
    // it.
    assertEquals(VoiceUtils.STATE_PLAYING, state())
    play(2) { l, id -> l.onDone(id) }
    assertEquals(VoiceUtils.STATE_COMPLETE, state())
  }

  @Test
  fun systemEnginesAreTriedInOrderUntilOneSpeaksChinese() {
    // Clears the Chinese availability set in setUp, so no instance here has Chinese.
    ShadowTextToSpeech.reset() // no engine here has Chinese
    // Registers two TTS services, so the module has engines besides the default to try.
    for (pkg in listOf("com.example.tts", "com.iflytek.speechsuite")) {
      val service = ComponentName(pkg, "$pkg.Tts")
      shadowOf(app.packageManager).addServiceIfNotPresent(service)
      shadowOf(app.packageManager).addIntentFilterForService(service, filter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
    }
    val call = start("speak", "今天有雨。")
    Js.idleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val tried = ArrayList<String?>()
    // One init answer per attempt: the first fails to bind, the next two bind but lack Chinese,
    // and each refused instance must be shut down.
    for (status in listOf(TextToSpeech.ERROR, TextToSpeech.SUCCESS, TextToSpeech.SUCCESS)) {
      val t = ShadowTextToSpeech.getLastTextToSpeechInstance()
      tried += ReflectionHelpers.getField<String?>(t, "mRequestedEngine")
      tts().onInitListener.onInit(status)
      assertTrue(shadowOf(t).isShutdown)
    }
    // The second-registered package is requested first, then the first, then the default engine,
    // which shows as a null requested engine.
    assertEquals(listOf("com.iflytek.speechsuite", "com.example.tts", null), tried)
    // With all three attempts refused, the promise is rejected with E_TTS_INIT.
    assertEquals("E_TTS_INIT", Js.await(call)!!.code)
    assertEquals("failed", Js.call("IflytekTts", "getInitStatus")!!.value)
  }

  @Test
  @Config(shadows = [UnboundTts::class])
  fun anInitAnswerFromInsideTheConstructorFailsTheSpeak() {
    // No callbacks need playing: the failure arrives during construction, so Js.call alone settles
    // the promise.
    assertEquals("E_TTS_INIT", Js.call("IflytekTts", "speak", "今天有雨。")!!.code)
    assertEquals("failed", Js.call("IflytekTts", "getInitStatus")!!.value)
    assertTrue(tts().isShutdown)
  }

  @Test
  fun blankTextAndNothingToActOn() {
    assertEquals(false, Js.call("IflytekTts", "speak", "  \n")!!.value)
    // Offset 2 of a two-character text leaves nothing to speak.
    assertEquals(false, Js.call("IflytekTts", "speakPartial", "今天", 2)!!.value)
    assertEquals(false, Js.call("IflytekTts", "pause")!!.value)
    assertEquals(false, Js.call("IflytekTts", "resume")!!.value)
    assertEquals(false, Js.call("IflytekTts", "stop")!!.value)
    // None of these calls creates a TextToSpeech.
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals(VoiceUtils.STATE_IDLE, state())
  }

  @Test
  fun iflytekRefusalMovesToTheSystemTts() {
    // A SPEECH_APPID meta-data entry selects the MSC backend; the reported appId is the value
    // after its prefix.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
        Bundle().apply { putString("SPEECH_APPID", "pdmi_5f1e2d3c") }
    val before = Js.call("IflytekTts", "getTtsBackend")!!.value as com.facebook.react.bridge.ReadableMap
    assertEquals("iflytek_msc", before.getString("backend"))
    assertEquals("5f1e2d3c", before.getString("appId"))
    assertTrue(speak("speak", "今天有雨。").value as Boolean)
    assertEquals(listOf("今天有雨。"), tts().spokenTextList)
    val after = Js.call("IflytekTts", "getTtsBackend")!!.value as com.facebook.react.bridge.ReadableMap
    assertEquals("harmony_system_tts", after.getString("backend"))
    assertTrue(after.getBoolean("useSystemFallback"))
    // The refused synthesizer is not left marked ready.
    assertFalse(VoiceUtils.getInstance().isSynthReady())

    // The synthesizer releases itself after a refused init, so the next start makes a new one.
    val quiet = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SynthesizerListener::class.java)) { _, _, _ -> null }
    VoiceUtils.getInstance().start(app, "", quiet as SynthesizerListener)
    // Idling delivers the new synthesizer's posted init answer, again a refusal.
    Js.idle()
    assertFalse(VoiceUtils.getInstance().isSynthReady())
  }

  @Test
  fun mscOnlyDeviceFailsInsteadOfFallingBack() {
    // With this brand the speak is expected to fail rather than fall back, so no system TTS
    // instance is created.
    ShadowBuild.setBrand("HUAWEI")
    val p = Js.await(start("speak", "今天有雨。"))!!
    assertFalse(p.resolved)
    // The rejection code and the error event carry the same number.
    assertEquals(p.code!!.toInt(), events(NewsTtsEngine.EVENT_ERROR).single().getInt("code"))
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals(VoiceUtils.STATE_IDLE, state())
    assertEquals("failed", Js.call("IflytekTts", "getInitStatus")!!.value)
  }

  @Test
  fun backendDiagnostics() {
    // A signing info holding one three-byte signature for the module to digest.
    val signing = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signing).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 0xab.toByte()))))
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
    val m = JSONObject(Arguments.toJson(Js.call("IflytekTts", "getTtsBackend")!!.value).toString())
    // The digest of that signature differs from the expected one, so apkSignMd5Matched is false.
    assertEquals("65a2dc6c71b2d5f07e973353c5b452ab", m.getString("apkSignMd5"))
    assertFalse(m.getBoolean("apkSignMd5Matched"))
    assertEquals("com.nordario", m.getString("packageName"))
    // No SPEECH_APPID meta-data here, so appId is empty.
    assertEquals("", m.getString("appId"))
    assertFalse(m.getBoolean("harmonyOs"))
    assertFalse(m.getBoolean("useSystemFallback"))
    // These keys are checked only for presence, not for their values.
    for (k in listOf("harmonyCompatLayerForTts", "pureHarmonyNext", "harmonyNextRuntime", "harmonyOsVersion", "harmonyOsVersionName",
        "harmonySdkApiVersion", "backend", "expectedApkSignMd5")) assertTrue(k, m.has(k))
    assertEquals(false, Js.call("IflytekTts", "isHarmonyOsDevice")!!.value)
  }

  @Test
  fun promptOpensTheFirstSettingsScreenThatStarts() {
    val shadowApp = shadowOf(app)
    // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
    // first prompt returns false.
    shadowApp.checkActivities(true)
    assertEquals(false, Js.call("IflytekTts", "promptInstallTtsEngine")!!.value)
    val settings = ComponentName("com.android.settings", "com.android.settings.TtsSettings")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    // Once an activity handles the TTS settings action, the prompt opens it and returns true.
    shadowOf(app.packageManager).addIntentFilterForActivity(settings, filter("com.android.settings.TTS_SETTINGS"))
    assertEquals(true, Js.call("IflytekTts", "promptInstallTtsEngine")!!.value)
    assertEquals("com.android.settings.TTS_SETTINGS", shadowApp.nextStartedActivity.action)
  }
}
