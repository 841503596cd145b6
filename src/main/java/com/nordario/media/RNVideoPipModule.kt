package com.nordario.media

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Rational
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.nordario.MainActivity

/**
 * Picture-in-picture for the video screens: JS enters PiP and reports whether its video plays;
 * MainActivity reports mode changes, which go back to JS as [EVENT_MODE_CHANGED].
 */
class RNVideoPipModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "RNVideoPip"
    const val EVENT_MODE_CHANGED = "RNVideoPipModeChanged"

    /** How long after entering PiP a pause from the app's own backgrounding is dropped. */
    private const val SPURIOUS_PAUSE_WINDOW_MS = 1500L

    /** Whether JS last reported its video as playing. */
    @Volatile
    var playing = false

    /** Uptime until which RNNewsAvPlayerView drops pauses in PiP; 0 closes the window. */
    @Volatile
    var suppressSpuriousPauseUntilMs = 0L

    @Volatile
    private var instance: RNVideoPipModule? = null

    @JvmStatic
    fun shouldSuppressSpuriousPause(): Boolean =
      playing && SystemClock.uptimeMillis() < suppressSpuriousPauseUntilMs

    /** Called by MainActivity once it is in PiP: only the player shows, and it keeps playing. */
    @JvmStatic
    fun onEnteredPictureInPicture(activity: Activity) {
      RNVideoPipUiIsolator.isolateForPip(activity)
      if (playing) {
        suppressSpuriousPauseUntilMs = SystemClock.uptimeMillis() + SPURIOUS_PAUSE_WINDOW_MS
        RNVideoPipPlaybackHelper.keepPlayingAfterEnterPip(activity)
      }
    }

    @JvmStatic
    fun emitPipModeChanged(isInPip: Boolean) {
      val ctx = instance?.reactContext ?: return
      if (!ctx.hasActiveReactInstance()) return
      val map = Arguments.createMap()
      map.putBoolean("isInPictureInPicture", isInPip)
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_MODE_CHANGED, map)
    }

    /** The best player's video aspect ratio (16:9 when unknown); auto-enter while playing. */
    @JvmStatic
    fun buildParams(activity: Activity): PictureInPictureParams {
      val builder = PictureInPictureParams.Builder().setAspectRatio(aspectRatio(activity))
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setAutoEnterEnabled(playing)
      }
      return builder.build()
    }

    private fun aspectRatio(activity: Activity): Rational {
      val player = activity.window?.decorView?.let { RNVideoPipUiIsolator.findBestPlayer(it) }
      val size = (player as? RNNewsAvPlayerView)?.let { findPlayerView(it) }?.player?.videoSize
      var w = size?.width ?: 0
      var h = size?.height ?: 0
      if (w <= 0 || h <= 0) {
        w = player?.width ?: 0
        h = player?.height ?: 0
      }
      if (w <= 0 || h <= 0) return Rational(16, 9)
      // Android refuses ratios outside 1:2.39 .. 2.39:1.
      return Rational(w, h).coerceIn(Rational(100, 239), Rational(239, 100))
    }

    private fun findPlayerView(v: View): StyledPlayerView? {
      if (v is StyledPlayerView) return v
      if (v is android.view.ViewGroup) {
        for (i in 0 until v.childCount) findPlayerView(v.getChildAt(i))?.let { return it }
      }
      return null
    }
  }

  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    instance = this
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    if (instance === this) instance = null
    super.invalidate()
  }

  /** Resolves whether the activity went into picture-in-picture. */
  @ReactMethod
  fun enterPictureInPicture(promise: Promise) {
    mainHandler.post {
      val act = currentActivity
      if (act == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        promise.resolve(false)
        return@post
      }
      try {
        promise.resolve(act.enterPictureInPictureMode(buildParams(act)))
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }
  }

  /** JS reports whether its video plays; in PiP the player hosts follow the report. */
  @ReactMethod
  fun setPlaying(value: Boolean) {
    mainHandler.post {
      playing = value
      val act = currentActivity ?: return@post
      if (act.isInPictureInPictureMode) {
        if (value) RNVideoPipPlaybackHelper.applyPlay(act) else RNVideoPipPlaybackHelper.applyPause(act)
      }
      (act as? MainActivity)?.syncPipParams()
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
