// Stand-in for iFlytek MSC's SynthesizerListener (the MSC SDK is not served here): playback
// callbacks of one startSpeaking, positions in the text that was passed to it.
package com.iflytek.cloud

interface SynthesizerListener {
    fun onSpeakBegin()

    fun onSpeakPaused()

    fun onSpeakResumed()

    fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int)

    /** End of playback; [error] is null when the text was spoken to its end. */
    fun onCompleted(error: SpeechError?)
}
