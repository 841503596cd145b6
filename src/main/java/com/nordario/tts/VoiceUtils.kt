/*
 * Wraps one process-wide iFlytek SpeechSynthesizer behind a lazily created singleton, set up for
 * cloud synthesis with a fixed voice, speed, volume and pitch. start creates SpeechUtility once
 * from the manifest APPID, then creates the synthesizer on first use and holds the first text and
 * listener until the init callback reports success, speaking them at that point. Once a
 * synthesizer exists, start speaks directly. A failed init or destroy clears the synthesizer and
 * the pending fields, so the next start builds it again, while pause, resume and stop act only on
 * an existing synthesizer.
 */
package com.nordario.tts

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener

/**
 * 科大讯飞语音合成封装。
 */
class VoiceUtils private constructor() {
    /**
     * Not cleared by destroy, so once it has been created, later starts skip the APPID lookup.
     */
    private var speechUtility: SpeechUtility? = null
    private var mTts: SpeechSynthesizer? = null
    /**
     * The three pending fields hold the arguments of the start call that created the synthesizer
     * until its init callback fires; the callback and destroy both reset them to null.
     */
    private var pendingContent: String? = null
    private var pendingListener: SynthesizerListener? = null
    private var pendingInitFailed: ((Int) -> Unit)? = null

    /**
     * Public and writable from outside; inside this class only stop and destroy assign it, both to
     * STATE_IDLE. Volatile so that a write on one thread is seen by reads on others.
     */
    @Volatile
    var state: Int = STATE_IDLE

    /**
     * Holder is initialized on the first getInstance call, so the single VoiceUtils is built
     * lazily and then shared by every caller.
     */
    private object Holder {
        @JvmStatic val INSTANCE = VoiceUtils()
    }

    /**
     * @param onInitFailed 初始化失败时以错误码回调。
     */
    fun start(
        context: Context,
        content: String,
        listener: SynthesizerListener,
        onInitFailed: ((Int) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        // A blank APPID stops here with error 10111 through onInitFailed; no synthesizer is
        // created and no pending state is kept, so a later start looks up the APPID again.
        if (speechUtility == null) {
            val expectedAppId = resolveSpeechAppId(app)
            if (expectedAppId.isBlank()) {
                Log.e(TAG, "SPEECH_APPID missing in manifest meta-data")
                onInitFailed?.invoke(10111)
                return
            }
            speechUtility =
                SpeechUtility.createUtility(app, "appid=" + expectedAppId)
        }
        if (mTts == null) {
            pendingContent = content
            pendingListener = listener
            pendingInitFailed = onInitFailed
            // 初始化完成后再播放暂存的内容
            mTts =
                SpeechSynthesizer.createSynthesizer(app) { code: Int ->
                    if (code != 0) {
                        Log.e(TAG, "初始化失败,错误码：$code")
                        // The failed synthesizer is released, so the next start creates it again.
                        runCatching { mTts?.destroy() }
                        mTts = null
                        pendingContent = null
                        pendingListener = null
                        val fail = pendingInitFailed
                        pendingInitFailed = null
                        fail?.invoke(code)
                    } else {
                        // On success the parameters are applied again, and the held text is spoken
                        // only if it is non-blank and a listener was kept, so a blank first text
                        // initializes the synthesizer without speaking.
                        configureSynth(mTts)
                        val heldContent = pendingContent
                        val heldListener = pendingListener
                        pendingContent = null
                        pendingListener = null
                        pendingInitFailed = null
                        if (!heldContent.isNullOrBlank() && heldListener != null) {
                            mTts?.startSpeaking(heldContent, heldListener)
                        }
                    }
                }
            // Parameters are applied right after creation as well, without waiting for the init
            // callback.
            configureSynth(mTts)
        } else {
            // Once a synthesizer exists, start speaks immediately and never calls onInitFailed.
            mTts?.startSpeaking(content, listener)
        }
    }

    fun resume() {
        mTts?.resumeSpeaking()
    }

    fun pause() {
        mTts?.pauseSpeaking()
    }

    fun stop() {
        // state is reset before stopSpeaking and becomes STATE_IDLE even when no synthesizer
        // exists.
        state = STATE_IDLE
        mTts?.stopSpeaking()
    }

    /** 释放讯飞合成实例，下次 [start] 会重新 [SpeechSynthesizer.createSynthesizer]。 */
    fun destroy() {
        state = STATE_IDLE
        // Each SDK call is wrapped in runCatching so that a throwing stopSpeaking or destroy does
        // not prevent the fields below from being cleared.
        runCatching { mTts?.stopSpeaking() }
        runCatching { mTts?.destroy() }
        mTts = null
        pendingContent = null
        pendingListener = null
        pendingInitFailed = null
    }

    /** 是否已有有效合成句柄（与未 [destroy]、初始化未失败时一致）。 */
    fun isSynthReady(): Boolean = mTts != null

    private fun configureSynth(synth: SpeechSynthesizer?) {
        // Accepts null so that both call sites can pass mTts directly.
        if (synth == null) return
        synth.setParameter("params", null)          // 合成设置参数
        synth.setParameter("engine_type", "cloud")        // 合成引擎（在线）
        synth.setParameter("tts_data_notify", "1")

        // 设置合成发音人
        // Index 0 is the only entry of VOICE_NAMES that this class reads.
        synth.setParameter("voice_name", VOICE_NAMES[0])

        // 设置合成音频流类型
        synth.setParameter("stream_type", "3")

        // 设置语速
        synth.setParameter("speed", "50")

        // 设置音量
        synth.setParameter("volume", "50")

        // 设置音调
        synth.setParameter("pitch", "50")
        
        // 语音设置焦点
        synth.setParameter("request_audio_focus", "true")
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_PLAYING = 1
        const val STATE_PAUSE = 2

        /** 播放完成；stop/destroy 归零。 */
        const val STATE_COMPLETE = 3
        private const val TAG = "VoiceUtils"

        /** AndroidManifest 中存放 APPID 的 `meta-data android:name`。 */
        private const val META_SPEECH_APPID = "SPEECH_APPID"

        /**
         * 从 Manifest meta-data 读取讯飞 APPID，并去掉 `pdmi_` 前缀。
         */
        @JvmStatic
        fun resolveSpeechAppId(context: Context): String {
            return try {
                val ai =
                    context.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA,
                    )
                // A missing meta-data bundle or key gives an empty string; the value is trimmed
                // before the prefix check, so " pdmi_12345 " becomes "12345", and a value without
                // the prefix is returned unchanged.
                val raw = ai.metaData?.getString(META_SPEECH_APPID)?.trim().orEmpty()
                when {
                    raw.startsWith("pdmi_") -> raw.substring(5)
                    else -> raw
                }
            } catch (e: Exception) {
                // Any exception, including a failed package lookup, is logged and turned into an
                // empty APPID, which start treats as missing.
                Log.e(TAG, "resolveSpeechAppId failed", e)
                ""
            }
        }

        @JvmStatic
        fun getInstance(): VoiceUtils = Holder.INSTANCE

        private val VOICE_NAMES =
            arrayOf(
                "xiaoyan",
                "xiaoyu",
                "catherine",
                "henry",
                "vimary",
                "vixy",
                "xiaoqi",
                "vixf",
                "xiaomei",
                "xiaolin",
                "xiaorong",
                "xiaoqian",
                "xiaokun",
                "xiaoqiang",
                "vixying",
                "xiaoxin",
                "nannan",
                "vils",
            )
    }
}
