/*
 * Reads news text aloud for JS through one of two backends. It tries VoiceUtils first; once
 * VoiceUtils fails to initialise, it uses the platform TextToSpeech, except on MSC-only devices,
 * where the failure is reported instead. Each new speak halts the previous one and bumps session.
 * Callbacks from either backend carry the session they started under and are dropped once it has
 * moved on. The system backend splits the text into pieces, queues them under ids that carry the
 * session and piece index, and maps each piece's offsets back to whole-text positions. A request's
 * promise resolves true when a backend takes the text, resolves false when it is halted first, and
 * rejects when no backend can take it.
 */
package com.nordario.tts

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SynthesizerListener
import java.security.MessageDigest
import java.util.Locale

/**
 * 新闻朗读引擎：优先科大讯飞（[VoiceUtils]），初始化失败时改用系统 TTS（引擎顺序见
 * [HarmonyOsTtsBridge.buildEngineCandidates]）；仅 MSC 设备不回退，直接以错误码失败。
 *
 * All state is touched on the main looper: public calls arrive there from the module, and engine
 * callbacks are moved there through [Bridge.runOnUi]. Positions sent to JS are in the whole text
 * that was passed to speak/speakPartial.
 */
class NewsTtsEngine(context: Context) {

    /**
     * Supplied by the module: emit sends an event to JS, and runOnUi moves a block onto the main
     * looper. Without a bridge, events are dropped and blocks run in place.
     */
    interface Bridge {
        fun emit(event: String, params: WritableMap?)

        fun runOnUi(block: () -> Unit)
    }

    /** One text to speak from [start] on; [promise] settles once a backend has taken it. */
    private class Request(val text: String, val start: Int, val promise: Promise?)

    private val appContext: Context = context.applicationContext
    private val voice = VoiceUtils.getInstance()
    private var bridge: Bridge? = null

    /**
     * Goes from idle to initializing, then to ready or failed; destroy sets it back to idle.
     */
    @Volatile
    var initStatus: String = INIT_IDLE
        private set

    @Volatile
    var playbackState: Int = VoiceUtils.STATE_IDLE
        private set

    /**
     * Set to true once iFlytek init fails on a device that may fall back. Nothing in this class
     * sets it back to false, so every later speak goes straight to the system engine.
     */
    @Volatile
    private var useSystemFallback = false

    /** Request waiting for a backend to initialise. */
    private var pending: Request? = null

    /** Bumped on every new speak, stop and pause, so callbacks of older utterances are ignored. */
    private var session = 0

    private var text = ""
    /**
     * For the system backend, the whole-text [start, end) of each queued piece. Both arrays are
     * indexed by the piece number carried in the utterance id.
     */
    private var chunkStarts = IntArray(0)
    private var chunkEnds = IntArray(0)

    /** Whole-text position where the part being spoken began; resume speaks on from here. */
    private var position = 0

    private var systemTts: TextToSpeech? = null
    private var systemReady = false
    /**
     * Engine names that createSystemTts tries in order, one index per failed attempt.
     */
    private var candidates: List<String?> = emptyList()

    fun attachBridge(bridge: Bridge) {
        this.bridge = bridge
    }

    fun isUseSystemFallback(): Boolean = useSystemFallback

    fun backendLabel(): String = HarmonyOsTtsBridge.backendLabel(isUseSystemFallback())

    fun speak(text: String, promise: Promise) {
        speakPartial(text, 0, promise)
    }

    fun speakPartial(text: String, offset: Int, promise: Promise) {
        // Offsets outside the text are clamped. For example, offset -5 becomes 0, and offset 500
        // on a 120-char text becomes 120, which leaves a blank tail and resolves false.
        val start = offset.coerceIn(0, text.length)
        if (text.substring(start).isBlank()) {
            promise.resolve(false)
            return
        }
        // This runs before text and position change, so the previous request's promise resolves
        // false and its callbacks, now from an older session, are ignored.
        haltCurrent()
        this.text = text
        position = start
        val request = Request(text, start, promise)
        if (useSystemFallback) speakWithSystem(request) else speakWithIflytek(request)
    }

    fun pause(promise: Promise) {
        // Only a playing engine can pause. A request still waiting for init is not playing, so it
        // resolves false.
        if (playbackState != VoiceUtils.STATE_PLAYING) {
            promise.resolve(false)
            return
        }
        if (useSystemFallback) {
            // The system TTS cannot pause: it stops, and resume speaks on from [position].
            session++
            systemTts?.stop()
        } else {
            voice.pause()
        }
        setState(VoiceUtils.STATE_PAUSE)
        emit(EVENT_PAUSED, positionParams())
        promise.resolve(true)
    }

    fun resume(promise: Promise) {
        if (playbackState != VoiceUtils.STATE_PAUSE) {
            promise.resolve(false)
            return
        }
        if (useSystemFallback) {
            // Re-queues from position, which is the start of the last reported range, so that
            // range is spoken again. For example, if the pause came during range 40..52, speech
            // restarts at 40.
            if (!queueChunks(Request(text, position, null))) {
                promise.resolve(false)
                return
            }
        } else {
            // The state is set at once, without waiting for onSpeakResumed; that callback comes
            // under the same session and sets the same state.
            voice.resume()
            setState(VoiceUtils.STATE_PLAYING)
        }
        emit(EVENT_RESUMED, positionParams())
        promise.resolve(true)
    }

    fun stop(promise: Promise) {
        // Captured before haltCurrent resets the state to idle. A pending init, or a playing or
        // paused utterance, counts as something stopped.
        val active = pending != null ||
            playbackState == VoiceUtils.STATE_PLAYING || playbackState == VoiceUtils.STATE_PAUSE
        haltCurrent()
        promise.resolve(active)
    }

    fun destroy(promise: Promise) {
        haltCurrent()
        // With systemTts null and systemReady false, the next fallback speak builds the candidate
        // list again and starts from index 0.
        systemTts?.shutdown()
        systemTts = null
        systemReady = false
        voice.destroy()
        initStatus = INIT_IDLE
        promise.resolve(true)
    }

    /** MD5 of the app's signing certificate, lower-case hex; empty when it cannot be read. */
    fun resolveApkSignMd5ForDiagnostics(): String =
        try {
            val pm = appContext.packageManager
            val signatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo?.let {
                            if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
                        }
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES).signatures
                }
            val cert = signatures?.firstOrNull()?.toByteArray()
            // Only the first certificate is hashed. Each of the 16 MD5 bytes becomes two hex
            // digits, so a readable certificate always gives 32 characters.
            if (cert == null) "" else MessageDigest.getInstance("MD5").digest(cert)
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.w(TAG, "signing certificate unreadable", e)
            ""
        }

    /** Stops whatever is speaking or waiting; its promise resolves false, as nothing was spoken. */
    private fun haltCurrent() {
        // The session is bumped first, so any callback still in flight from the old utterance
        // fails its id check.
        session++
        pending?.promise?.resolve(false)
        pending = null
        if (useSystemFallback) systemTts?.stop() else voice.stop()
        setState(VoiceUtils.STATE_IDLE)
    }

    private fun speakWithIflytek(request: Request) {
        // The session at this moment tags every callback of this utterance.
        val id = session
        pending = request
        // Once ready, a later speak keeps reporting ready and does not drop back to initializing.
        if (initStatus != INIT_READY) initStatus = INIT_PENDING
        // Only the tail from start is handed over, so iFlytek's offsets count from start; the
        // listener adds start back.
        voice.start(
            appContext,
            request.text.substring(request.start),
            iflytekListener(id, request),
        ) { code -> onUi { onIflytekInitFailed(request, code) } }
    }

    private fun onIflytekInitFailed(request: Request, code: Int) {
        // VoiceUtils has already released the failed synthesizer, so a later start creates it again.
        Log.w(TAG, "iFlytek init failed code=$code")
        // There is no fallback on MSC-only devices. The request fails with the iFlytek code, both
        // as an error event and as a rejection of its promise.
        if (HarmonyOsTtsBridge.isMscOnlyDevice(appContext)) {
            initStatus = INIT_FAILED
            if (pending === request) pending = null
            setState(VoiceUtils.STATE_IDLE)
            emit(EVENT_ERROR, errorParams(code, "iFlytek init failed"))
            request.promise?.reject(code.toString(), "讯飞初始化失败，错误码：$code")
            return
        }
        useSystemFallback = true
        // Falls back only while this request is still the waiting one. If a newer speak or a stop
        // has replaced it, only the flag changes, and the next speak uses the system engine.
        if (pending === request) speakWithSystem(request)
    }

    private fun iflytekListener(id: Int, request: Request) =
        object : SynthesizerListener {
            // The first audio resolves the waiting promise true. Later speech in the same session
            // finds pending already null.
            override fun onSpeakBegin() = onUi {
                if (id != session) return@onUi
                initStatus = INIT_READY
                pending?.promise?.resolve(true)
                pending = null
                setState(VoiceUtils.STATE_PLAYING)
            }

            override fun onSpeakPaused() = onUi {
                if (id == session) setState(VoiceUtils.STATE_PAUSE)
            }

            override fun onSpeakResumed() = onUi {
                if (id == session) setState(VoiceUtils.STATE_PLAYING)
            }

            override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) = onUi {
                // For example, with start 100 and beginPos 5, position 105 is reported.
                if (id == session) progress(request.start + beginPos, request.start + endPos)
            }

            override fun onCompleted(error: SpeechError?) = onUi {
                if (id != session) return@onUi
                when {
                    error == null -> complete()
                    // Refused before it began (e.g. a synthesizer still initialising from warmUp):
                    // iFlytek could not start, as when its init fails.
                    pending === request -> onIflytekInitFailed(request, error.errorCode)
                    else -> {
                        // After an error mid-speech, the session is bumped so any trailing
                        // callbacks of this utterance are dropped.
                        session++
                        setState(VoiceUtils.STATE_IDLE)
                        emit(EVENT_ERROR, errorParams(error.errorCode, error.errorDescription))
                    }
                }
            }
        }

    private fun speakWithSystem(request: Request) {
        // If an engine is already initialised, the text is queued at once; otherwise the request
        // waits as pending.
        if (systemReady) {
            queueChunks(request)
            return
        }
        pending = request
        initStatus = INIT_PENDING
        // If an engine is already being built, onSystemInit later picks up whatever request is
        // pending then, so no second engine is started.
        if (systemTts == null) {
            candidates = HarmonyOsTtsBridge.buildEngineCandidates(appContext)
            createSystemTts(0)
        }
    }

    private fun createSystemTts(index: Int) {
        if (index >= candidates.size) {
            initStatus = INIT_FAILED
            emit(EVENT_ERROR, errorParams(TextToSpeech.ERROR, "no system TTS engine could start"))
            pending?.promise?.reject(E_TTS_INIT, "no system TTS engine could start")
            pending = null
            return
        }
        var created: TextToSpeech? = null
        // An answer given inside the constructor (no engine could be bound) is kept until it returns.
        var early: Int? = null
        // created is still null while the constructor runs. That is how the listener tells an
        // answer given during construction from a later one.
        created =
            TextToSpeech(
                appContext,
                { status -> if (created == null) early = status else onUi { onSystemInit(created, index, status) } },
                candidates[index],
            )
        systemTts = created
        // The kept status is handled only after systemTts points at the new engine, so the
        // identity check in onSystemInit passes.
        early?.let { onSystemInit(created, index, it) }
    }

    private fun onSystemInit(tts: TextToSpeech?, index: Int, status: Int) {
        // Answers from an engine that has since been replaced or shut down are ignored.
        if (tts == null || tts !== systemTts) return
        // Unless HarmonyOsTtsBridge allows speaking without a language, Simplified Chinese must
        // have data and be supported; otherwise the engine counts as unusable.
        if (status == TextToSpeech.SUCCESS &&
            (HarmonyOsTtsBridge.allowSpeakWithoutExplicitLanguage(appContext) || setChinese(tts))
        ) {
            systemReady = true
            initStatus = INIT_READY
            tts.setOnUtteranceProgressListener(utteranceListener)
            pending?.let {
                pending = null
                queueChunks(it)
            }
            return
        }
        Log.w(TAG, "system TTS engine ${candidates[index]} unusable status=$status")
        tts.shutdown()
        systemTts = null
        // Moves on to the next candidate. After the last one, createSystemTts rejects the pending
        // request with E_TTS_INIT.
        createSystemTts(index + 1)
    }

    private fun setChinese(tts: TextToSpeech): Boolean {
        val result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE)
        return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
    }

    /** Queues text from [Request.start] in pieces of at most SAFE_CHUNK_CHARS, in order. */
    private fun queueChunks(request: Request): Boolean {
        val tts = systemTts ?: return false
        // Each queue gets a new session, so callbacks from an earlier queue's pieces, including
        // those stopped by a system pause, no longer match.
        val id = ++session
        val starts = ArrayList<Int>()
        val ends = ArrayList<Int>()
        var from = request.start
        // For example, if the limit were 10, a 25-char text starting at 0 with no break marks
        // gives the pieces [0,10), [10,20) and [20,25).
        while (from < request.text.length) {
            val to = chunkEnd(request.text, from)
            starts += from
            ends += to
            from = to
        }
        text = request.text
        chunkStarts = starts.toIntArray()
        chunkEnds = ends.toIntArray()
        position = request.start
        for (i in starts.indices) {
            // The first piece flushes whatever the engine still had queued; the rest are appended
            // behind it in order.
            val mode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            val piece = request.text.substring(starts[i], ends[i])
            // Ids take the form prefix, session, colon, piece index; pieceOf parses them back.
            if (tts.speak(piece, mode, null, "$UTTERANCE_PREFIX$id:$i") != TextToSpeech.SUCCESS) {
                session++
                tts.stop()
                setState(VoiceUtils.STATE_IDLE)
                emit(EVENT_ERROR, errorParams(TextToSpeech.ERROR, "system TTS refused the text"))
                request.promise?.reject(E_TTS_SPEAK, "system TTS refused the text")
                return false
            }
        }
        setState(VoiceUtils.STATE_PLAYING)
        request.promise?.resolve(true)
        return true
    }

    /** End of the piece starting at [from]: after the last pause mark that fits, else a hard cut. */
    private fun chunkEnd(text: String, from: Int): Int {
        // For example, starting at 0 in a 25-char text with a limit of 10, the scan runs from
        // index 9 down to 1. A comma at index 6 gives an end of 7.
        val limit = minOf(text.length, from + HarmonyOsTtsBridge.SAFE_CHUNK_CHARS)
        if (limit == text.length) return limit
        // A mark at from itself is skipped, so a cut found by this scan always leaves at least two
        // characters in the piece.
        for (i in limit - 1 downTo from + 1) {
            if (text[i] in BREAKS) return i + 1
        }
        return limit
    }

    private val utteranceListener =
        object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = onUi {
                val piece = pieceOf(utteranceId) ?: return@onUi
                // The whole piece is reported as the current range; onRangeStart narrows it when
                // the engine reports word ranges.
                progress(chunkStarts[piece], chunkEnds[piece])
            }

            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) = onUi {
                val piece = pieceOf(utteranceId) ?: return@onUi
                // Range offsets are relative to the piece. For example, a piece starting at 200
                // with range 3..5 reports 203..205.
                progress(chunkStarts[piece] + start, chunkStarts[piece] + end)
            }

            override fun onDone(utteranceId: String) = onUi {
                val piece = pieceOf(utteranceId) ?: return@onUi
                // Only the last piece ends playback; earlier pieces finishing just hand over to
                // the next queued one.
                if (piece == chunkStarts.size - 1) complete()
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)

            override fun onError(utteranceId: String, errorCode: Int) = onUi {
                // An error in any current piece stops the whole queue and sends a single error
                // event.
                pieceOf(utteranceId) ?: return@onUi
                session++
                systemTts?.stop()
                setState(VoiceUtils.STATE_IDLE)
                emit(EVENT_ERROR, errorParams(errorCode, "system TTS error"))
            }
        }

    /** Index of the piece an utterance id names, null when it belongs to an older session. */
    private fun pieceOf(utteranceId: String): Int? {
        val parts = utteranceId.removePrefix(UTTERANCE_PREFIX).split(":")
        // Ids in any other form, or from another session, give null. For example, an id with
        // session 7 and piece 2 is dropped once session is 8.
        if (parts.size != 2 || parts[0].toIntOrNull() != session) return null
        return parts[1].toIntOrNull()?.takeIf { it in chunkStarts.indices }
    }

    private fun progress(begin: Int, end: Int) {
        position = begin
        val params = Arguments.createMap()
        // For example, begin 50 in a 200-char text gives 25 percent; empty text gives 0, which
        // avoids dividing by zero.
        params.putInt("percent", if (text.isEmpty()) 0 else begin * 100 / text.length)
        params.putInt("beginPos", begin)
        params.putInt("endPos", end)
        params.putInt("length", text.length)
        emit(EVENT_PROGRESS, params)
    }

    private fun complete() {
        // Bumped so a late callback after completion cannot change the state again.
        session++
        position = text.length
        setState(VoiceUtils.STATE_COMPLETE)
        emit(EVENT_COMPLETED, positionParams())
    }

    private fun positionParams(): WritableMap =
        Arguments.createMap().apply {
            putInt("position", position)
            putInt("length", text.length)
        }

    private fun errorParams(code: Int, message: String): WritableMap =
        Arguments.createMap().apply {
            putInt("code", code)
            putString("message", message)
            putString("backend", backendLabel())
        }

    private fun setState(state: Int) {
        playbackState = state
        // voice.state is kept equal to playbackState for whichever backend is speaking.
        voice.state = state
    }

    private fun emit(event: String, params: WritableMap?) {
        bridge?.emit(event, params)
    }

    private fun onUi(block: () -> Unit) {
        val b = bridge
        // Without a bridge, the block runs on whatever thread the callback arrived on.
        if (b != null) b.runOnUi(block) else block()
    }

    companion object {
        private const val TAG = "NewsTtsEngine"

        const val EVENT_PROGRESS = "IflytekTtsProgress"
        const val EVENT_PAUSED = "IflytekTtsPaused"
        const val EVENT_RESUMED = "IflytekTtsResumed"
        const val EVENT_COMPLETED = "IflytekTtsCompleted"
        const val EVENT_ERROR = "IflytekTtsError"

        /** [initStatus]: nothing started yet, a backend initialising, one ready, none could start. */
        const val INIT_IDLE = "idle"
        const val INIT_PENDING = "initializing"
        const val INIT_READY = "ready"
        const val INIT_FAILED = "failed"

        private const val E_TTS_INIT = "E_TTS_INIT"
        private const val E_TTS_SPEAK = "E_TTS_SPEAK"
        private const val UTTERANCE_PREFIX = "news_tts:"

        /** Marks after which a long text may be cut into pieces. */
        private const val BREAKS = "。！？；，、.!?;,\n "

        /**
         * Before any module exists: caches the HarmonyOS detection and creates the iFlytek
         * synthesizer with nothing to speak, so the first speak finds it ready. A failed init
         * releases it again, so the first speak tries once more and can fall back.
         */
        @JvmStatic
        fun warmUp(app: Application) {
            HarmonyOsTtsBridge.isHarmonyOs(app)
            val voice = VoiceUtils.getInstance()
            // If a synthesizer already exists, for example on a second warmUp, nothing more is
            // done.
            if (voice.isSynthReady()) return
            // Whatever the synthesizer reports through IDLE_LISTENER is discarded, and a failure
            // is only logged, so nothing reaches JS.
            voice.start(app, "", IDLE_LISTENER) { code ->
                Log.w(TAG, "iFlytek warm-up failed code=$code")
            }
        }

        private val IDLE_LISTENER =
            object : SynthesizerListener {
                override fun onSpeakBegin() {}

                override fun onSpeakPaused() {}

                override fun onSpeakResumed() {}

                override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {}

                override fun onCompleted(error: SpeechError?) {}
            }
    }
}
