/*
 * Drives play and pause of the media players found in the activity's view tree, mostly while the
 * activity is in picture-in-picture. Each public entry point starts from the decor view and hands
 * every host picked by forEachPlayerHost to an action for its type. WebViews get a small script
 * evaluated, and RNNewsAvPlayerView instances get setPaused. Host selection first asks
 * RNVideoPipUiIsolator.findBestPlayer and falls back to a full tree walk. Retries and the debounce
 * post to a main-looper handler and re-check PiP state and RNVideoPipModule.playing when each
 * runnable runs, so a late retry does nothing once PiP ends or playback stops.
 */
package com.nordario.media

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Applies play/pause to the PiP player hosts: native players directly, WebViews via injected JS.
 */
object RNVideoPipPlaybackHelper {

    /**
     * All delayed work is posted here, so the runnables run on the UI thread, where views and
     * WebViews are touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Debounced resume after PiP window bounds change (avoid stacking postDelayed). */
    private var resizeResumeRunnable: Runnable? = null

    /**
     * Resumes every WebView player host (onResume, timers, redraw).
     */
    fun resumeMediaHosts(activity: Activity?) {
        activity ?: return
        val actWin = activity.window?.decorView ?: return
        // Only WebViews are changed here; native player hosts handed over by forEachPlayerHost
        // fall through without any action.
        forEachPlayerHost(actWin) { host ->
            if (host is WebView) {
                // A failure on one host is swallowed, so the remaining hosts are still resumed.
                try {
                    host.onResume()
                    host.resumeTimers()
                    host.invalidate()
                } catch (_: Exception) {}
            }
        }
    }

    fun applyPlay(activity: Activity?) {
        activity ?: return
        val actWin = activity.window?.decorView ?: return
        // WebViews are resumed before the play script is evaluated, so their timers and rendering
        // are running when play() is called.
        resumeMediaHosts(activity)
        forEachPlayerHost(actWin) { host ->
            when (host) {
                is WebView -> {
                    try {
                        // The script's result is not awaited; a rejected play() promise is caught
                        // inside the script itself.
                        host.evaluateJavascript(JS_PLAY, null)
                        host.invalidate()
                    } catch (_: Exception) {}
                }
                is RNNewsAvPlayerView -> {
                    try {
                        host.setPaused(false)
                    } catch (_: Exception) {}
                }
            }
        }
    }

    fun applyPause(activity: Activity?) {
        activity ?: return
        val actWin = activity.window?.decorView ?: return
        forEachPlayerHost(actWin) { host ->
            when (host) {
                is WebView -> {
                    try {
                        host.evaluateJavascript(JS_PAUSE, null)
                    } catch (_: Exception) {}
                }
                is RNNewsAvPlayerView -> {
                    try {
                        RNVideoPipModule.suppressSpuriousPauseUntilMs = 0L
                        host.setPaused(true)
                    } catch (_: Exception) {}
                }
            }
        }
    }

    /** Staggered play retries while the activity is in PiP and playback is requested. */
    fun keepPlayingAfterEnterPip(activity: Activity?) {
        activity ?: return
        // The same runnable is posted five times, at 0, 120, 350, 800 and 1400 ms, and each run
        // re-checks PiP and the playing flag.
        val r = Runnable {
            if (!PipMode.isInPip(activity)) return@Runnable
            if (!RNVideoPipModule.playing) return@Runnable
            applyPlay(activity)
        }
        mainHandler.post(r)
        mainHandler.postDelayed(r, 120L)
        mainHandler.postDelayed(r, 350L)
        mainHandler.postDelayed(r, 800L)
        mainHandler.postDelayed(r, 1400L)
    }

    /**
     * After the PiP surface changes, resumes the hosts and re-asserts play once the window settles.
     */
    fun onPipSurfaceLikelyChanged(activity: Activity?) {
        if (activity == null) return
        if (!PipMode.isInPip(activity)) return
        // Cancels a still-pending earlier run, so a burst of bounds changes leads to one run 160
        // ms after the last change.
        resizeResumeRunnable?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable {
            if (!PipMode.isInPip(activity)) return@Runnable
            resumeMediaHosts(activity)
            if (!RNVideoPipModule.playing) return@Runnable
            applyPlay(activity)
            // A second play 280 ms later, about 440 ms after the last surface change, checked
            // again against PiP and the playing flag.
            mainHandler.postDelayed({
                if (PipMode.isInPip(activity) && RNVideoPipModule.playing) {
                    applyPlay(activity)
                }
            }, 280L)
        }
        resizeResumeRunnable = r
        mainHandler.postDelayed(r, 160L)
    }

    private fun forEachPlayerHost(root: View, block: (View) -> Unit) {
        // When a best player exists, only it is acted on, plus any nested WebView or native player
        // if it is some other container; otherwise every WebView and native player in the tree is
        // acted on.
        val best = RNVideoPipUiIsolator.findBestPlayer(root)
        if (best != null) {
            block(best)
            // For example, a tagged container wrapping a WebView gets block first, where neither
            // type branch matches, and then the WebView gets block.
            if (best !is WebView && best !is RNNewsAvPlayerView && best is ViewGroup) {
                walk(best) { c ->
                    if (c !== best && (c is WebView || c is RNNewsAvPlayerView)) {
                        block(c)
                    }
                }
            }
            return
        }
        walk(root) { c ->
            when (c) {
                is RNNewsAvPlayerView -> block(c)
                is WebView -> block(c)
                else -> {}
            }
        }
    }

    /**
     * Pre-order depth-first traversal that visits a view before its children.
     */
    private fun walk(v: View, visitor: (View) -> Unit) {
        visitor(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                walk(v.getChildAt(i), visitor)
            }
        }
    }

    private object PipMode {
        fun isInPip(activity: Activity): Boolean = activity.isInPictureInPictureMode
    }

    /**
     * Tries the element ids in order and plays the first match; errors and rejected play promises
     * are swallowed inside the page.
     */
    private const val JS_PLAY =
        "(function(){try{var v=document.getElementById('nv')||document.getElementById('lv')||" +
            "document.getElementById('live')||document.getElementById('tvv');" +
            "if(!v)return;var p=v.play();if(p&&p.catch)p.catch(function(){});}catch(e){}})();"

    private const val JS_PAUSE =
        "(function(){try{var v=" +
            "document.getElementById('nv')||document.getElementById('lv')||" +
            "document.getElementById('live')||document.getElementById('tvv');" +
            "if(v)v.pause();}catch(e){}})();"
}
