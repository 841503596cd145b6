// Stand-in for iFlytek MSC's SpeechSynthesizer (the MSC SDK is not served here). Initialisation
// asks the speech cloud to accept the logged-in app id; the cloud refuses every app id, so the
// init listener gets that error code and speaking ends with it. Callbacks arrive on the main
// thread, as the SDK delivers them.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

class SpeechSynthesizer private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val params = HashMap<String, String>()

    @Volatile
    private var destroyed = false

    /** A null value clears every parameter, as "params" = null does. */
    fun setParameter(key: String, value: String?): Boolean {
        if (value == null) params.clear() else params[key] = value
        return true
    }

    /**
     * Synthesis runs in the cloud, which checks the app id first and refuses it: [listener] is
     * told the code, which is also returned.
     */
    fun startSpeaking(text: String, listener: SynthesizerListener): Int {
        val code = SpeechUtility.utility?.checkAppId() ?: SpeechUtility.ERROR_NO_APPID
        main.post { listener.onCompleted(SpeechError(code, "speech cloud refused the app id")) }
        return code
    }

    fun pauseSpeaking() {}

    fun resumeSpeaking() {}

    fun stopSpeaking() {}

    fun destroy(): Boolean {
        destroyed = true
        return true
    }

    companion object {
        @JvmStatic
        fun createSynthesizer(context: Context, listener: InitListener): SpeechSynthesizer {
            val synth = SpeechSynthesizer()
            val utility = SpeechUtility.utility
            synth.main.post {
                val code = utility?.checkAppId() ?: SpeechUtility.ERROR_NO_APPID
                if (!synth.destroyed) listener.onInit(code)
            }
            return synth
        }
    }
}
