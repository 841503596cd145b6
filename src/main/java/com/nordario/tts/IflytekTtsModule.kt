/*
 * Exposes the text-to-speech engine to React Native JavaScript as the module named IflytekTts,
 * forwarding calls to one NewsTtsEngine built with the application context. The engine reports
 * back through a Bridge object attached at construction. Its events are posted to the UI queue and
 * sent through RCTDeviceEventEmitter, and any work it asks to run on the UI thread runs inline
 * when already on the main looper. Playback commands and the init status are queued onto the UI
 * queue thread before they touch the engine, while the state, HarmonyOS and diagnostic queries
 * resolve on the calling thread. The playback methods hand their Promise to the engine to settle.
 */
package com.nordario.tts

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

/**
 * 与 [NewsTtsEngine] 相同的科大讯飞封装 JS 薄层。
 */
class IflytekTtsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Built once per module instance; attachBridge runs before the engine is stored, so the bridge
     * is in place for any call that reaches the engine through this module.
     */
    private val engine: NewsTtsEngine =
        NewsTtsEngine(reactContext.applicationContext).also { ttsEngine ->
            ttsEngine.attachBridge(
                object : NewsTtsEngine.Bridge {
                    override fun emit(event: String, params: WritableMap?) {
                        emitOnUi(event, params)
                    }

                    override fun runOnUi(block: () -> Unit) {
                        // Comparing loopers picks the path: on the main thread the block runs
                        // synchronously, so its effects are visible when runOnUi returns;
                        // elsewhere it is queued and runs later.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            block()
                        } else {
                            reactContext.runOnUiQueueThread { block() }
                        }
                    }
                },
            )
        }

    override fun getName(): String = NAME

    @ReactMethod
    fun getInitStatus(promise: Promise) {
        // Read on the UI queue thread, after any playback command already queued there.
        reactContext.runOnUiQueueThread { promise.resolve(engine.initStatus) }
    }

    @ReactMethod
    fun speak(text: String, promise: Promise) {
        reactContext.runOnUiQueueThread { engine.speak(text, promise) }
    }

    @ReactMethod
    fun speakPartial(text: String, offset: Int, promise: Promise) {
        reactContext.runOnUiQueueThread { engine.speakPartial(text, offset, promise) }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        reactContext.runOnUiQueueThread { engine.stop(promise) }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        reactContext.runOnUiQueueThread { engine.pause(promise) }
    }

    @ReactMethod
    fun resume(promise: Promise) {
        reactContext.runOnUiQueueThread { engine.resume(promise) }
    }

    @ReactMethod
    fun destroy(promise: Promise) {
        reactContext.runOnUiQueueThread { engine.destroy(promise) }
    }

    @ReactMethod
    fun getPlaybackState(promise: Promise) {
        // Unlike the playback methods, this reads playbackState directly on the invoking thread,
        // without queuing behind pending UI-thread commands, so a speak that was just issued may
        // not be reflected yet.
        promise.resolve(engine.playbackState)
    }

    @ReactMethod
    fun isHarmonyOsDevice(promise: Promise) {
        promise.resolve(HarmonyOsTtsBridge.isHarmonyOs(reactContext.applicationContext))
    }

    @ReactMethod
    fun promptInstallTtsEngine(promise: Promise) {
        promise.resolve(HarmonyOsTtsBridge.openTtsInstallSettings(reactContext.applicationContext))
    }

    /** 诊断信息：当前 TTS 后端、鸿蒙环境与签名指纹。 */
    @ReactMethod
    fun getTtsBackend(promise: Promise) {
        val ctx = reactContext.applicationContext
        // Every key is put unconditionally, so JavaScript gets the same set of fields on each
        // call; the values come straight from HarmonyOsTtsBridge, VoiceUtils and the engine.
        val m = Arguments.createMap()
        m.putBoolean("harmonyOs", HarmonyOsTtsBridge.isHarmonyOs(ctx))
        m.putBoolean(
            "harmonyCompatLayerForTts",
            HarmonyOsTtsBridge.isHarmonyCompatLayerForTts(ctx))
        m.putBoolean("pureHarmonyNext", HarmonyOsTtsBridge.isPureHarmonyNext(ctx))
        m.putBoolean("harmonyNextRuntime", HarmonyOsTtsBridge.isHarmonyNextRuntime(ctx))
        m.putInt("harmonyOsVersion", HarmonyOsTtsBridge.getHarmonyOsVersionMajor())
        m.putString("harmonyOsVersionName", HarmonyOsTtsBridge.getHarmonyOsVersionDisplay())
        m.putInt("harmonySdkApiVersion", HarmonyOsTtsBridge.getHarmonySdkApiVersion())
        m.putBoolean(
            "useSystemFallback",
            engine.isUseSystemFallback(),
        )
        m.putString("backend", engine.backendLabel())
        // Empty when the manifest has no SPEECH_APPID or reading it throws, which is the same case
        // in which VoiceUtils.start refuses to initialize.
        val appId = VoiceUtils.resolveSpeechAppId(ctx)
        m.putString("appId", appId)
        m.putString("packageName", ctx.packageName)
        val apkMd5 = engine.resolveApkSignMd5ForDiagnostics()
        m.putString("apkSignMd5", apkMd5)
        // 当前签名指纹需与此对齐。
        m.putString("expectedApkSignMd5", "b93befa4cf68015a2d0983c2be283647")
        // Only the expected literal is normalized; apkMd5 is compared as returned, so a value in
        // upper case or with surrounding spaces reports false, and a blank apkMd5 is always false.
        val want = "b93befa4cf68015a2d0983c2be283647".trim().lowercase(Locale.ROOT)
        m.putBoolean("apkSignMd5Matched", apkMd5.isNotBlank() && apkMd5 == want)
        promise.resolve(m)
    }

    private fun emitOnUi(event: String, params: WritableMap?) {
        // The check runs twice: here to avoid queuing work when no instance is active, and again
        // inside the block because the instance can be torn down between posting and running; in
        // either case the event is dropped without error.
        if (!reactContext.hasActiveReactInstance()) {
            return
        }
        reactContext.runOnUiQueueThread {
            if (!reactContext.hasActiveReactInstance()) {
                return@runOnUiQueueThread
            }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, params)
        }
    }

    companion object {
        const val NAME = "IflytekTts"

        /**
         * Static entry point that takes an Application, so it can be called without a React
         * context or a module instance; it only delegates to NewsTtsEngine.warmUp.
         */
        @JvmStatic
        fun warmUp(app: Application) {
            NewsTtsEngine.warmUp(app)
        }
    }
}
