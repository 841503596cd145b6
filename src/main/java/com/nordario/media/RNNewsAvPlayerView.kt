/*
 * Plays a video through ExoPlayer inside a StyledPlayerView, driven by React Native props, and
 * reports back to JavaScript through "onNativeVideoEvent" events. Setting a source posts a rebuild
 * on the main handler. Attaching the view to a window starts a 250 ms progress loop, and detaching
 * it cancels all pending work and releases the player. Two counters guard posted callbacks:
 * workGeneration makes stale rebuilds and play retries do nothing, and seekGeneration does the
 * same for the seek fallback. A seek keeps isSeeking set until a seek discontinuity arrives or a
 * 450 ms timeout runs out, and during that time progress reports the requested position.
 */
package com.nordario.media

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.nordario.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import kotlin.math.abs

class RNNewsAvPlayerView(context: Context) : FrameLayout(context) {
  private val playerView: StyledPlayerView
  private var player: ExoPlayer? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Ensures "vready" is emitted once per player; cleared on a source change and on release.
   */
  private var readyEmitted = false
  private var videoWidth = 0
  private var videoHeight = 0
  // Bumped to invalidate posted rebuild / play-retry callbacks.
  private var workGeneration = 0
  private var playRetryRunnable: Runnable? = null
  private var seekCompleteRunnable: Runnable? = null
  private var isSeeking = false
  /**
   * -1 means no seek has been applied to the current player; releasePlayerOnly resets it.
   */
  private var lastAppliedSeekSec = -1.0
  private var seekGeneration = 0

  private var sourceURI: String = ""

  fun setSourceURI(uri: String?) {
    val t = uri?.trim() ?: ""
    // An unchanged source with a live player is ignored, so resending the same prop does not
    // restart playback; with no player it still rebuilds.
    if (sourceURI == t && player != null) return
    sourceURI = t
    readyEmitted = false
    requestRebuild()
  }

  private var referer: String = ""

  fun setReferer(value: String?) {
    referer = value?.trim() ?: ""
  }

  private var paused: Boolean = true

  fun setPaused(value: Boolean) {
    // In PiP, a pause the PiP module flags as spurious is dropped before paused is touched, so
    // playback state stays as it was.
    if (value && isActivityInPip() && RNVideoPipModule.shouldSuppressSpuriousPause()) {
      return
    }
    val changed = paused != value
    paused = value
    val p = player ?: return
    if (value) {
      playRetryRunnable?.let { mainHandler.removeCallbacks(it) }
      playRetryRunnable = null
      p.playWhenReady = false
      p.pause()
      // Progress is emitted only on a real transition, so repeated pause props send no extra
      // events.
      if (changed) emitProgress()
    } else {
      playInternal()
    }
  }

  private var seekToSec = 0.0
  private var seekNonce = 0

  private var pipEnabled: Boolean = false

  fun setSeekToSec(sec: Double) {
    seekToSec = sec.coerceAtLeast(0.0)
    scheduleSeekApply()
  }

  /**
   * The nonce lets JS repeat a seek to the same second; an unchanged nonce is dropped, whereas
   * setSeekToSec always schedules.
   */
  fun setSeekNonce(n: Int) {
    if (seekNonce == n) return
    seekNonce = n
    scheduleSeekApply()
  }

  fun setPipEnabled(value: Boolean) {
    pipEnabled = value
  }

  private fun isActivityInPip(): Boolean {
    if (!pipEnabled) return false
    val rc = context as? ReactContext ?: return false
    val act = rc.currentActivity ?: return false
    return act.isInPictureInPictureMode
  }

  /**
   * Reposts itself every 250 ms while attached; emitProgress returns early when there is no
   * player.
   */
  private val progressRunnable =
      object : Runnable {
        override fun run() {
          emitProgress()
          mainHandler.postDelayed(this, 250)
        }
      }

  init {
    val view = LayoutInflater.from(context).inflate(R.layout.rn_news_av_player_view, this, false)
    playerView = view as StyledPlayerView
    setBackgroundColor(Color.BLACK)
    playerView.layoutParams =
        LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
    addView(playerView)
  }

  private fun requestRebuild() {
    if (sourceURI.isEmpty()) return
    // The pre-increment captures a generation; a later request or invalidatePendingWork makes this
    // post stale, so a burst of prop changes yields at most one rebuild.
    val gen = ++workGeneration
    mainHandler.post {
      if (gen != workGeneration || !isAttachedToWindow) return@post
      rebuildPlayer()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    mainHandler.post(progressRunnable)
    // Reattaching with a known source but a released player rebuilds it.
    if (sourceURI.isNotEmpty() && player == null) {
      requestRebuild()
    }
  }

  override fun onDetachedFromWindow() {
    mainHandler.removeCallbacks(progressRunnable)
    invalidatePendingWork()
    teardownPlayer()
    super.onDetachedFromWindow()
  }

  private fun invalidatePendingWork() {
    workGeneration++
    seekCompleteRunnable?.let { mainHandler.removeCallbacks(it) }
    seekCompleteRunnable = null
    playRetryRunnable?.let { mainHandler.removeCallbacks(it) }
    playRetryRunnable = null
  }

  private fun scheduleSeekApply() {
    // seekToSec is read when the post runs, so the latest value wins; force = true means the 0.02
    // s closeness check never skips a seek from here.
    mainHandler.post { applyPendingSeek(force = true) }
  }

  private fun applyPendingSeek(force: Boolean) {
    val p = player ?: return
    val target = seekToSec
    // Truncates to whole milliseconds, e.g. 12.3456 s becomes 12345 ms.
    val ms = (target * 1000.0).toLong()
    // Without force, a target within 0.02 s of the last applied one, e.g. 10.00 vs 10.01, is
    // skipped.
    if (!force && lastAppliedSeekSec >= 0 && abs(lastAppliedSeekSec - target) < 0.02) return
    seekCompleteRunnable?.let { mainHandler.removeCallbacks(it) }
    lastAppliedSeekSec = target
    isSeeking = true
    // Each new seek bumps the generation, so a fallback from an earlier seek finds a mismatch and
    // does nothing.
    val gen = ++seekGeneration
    p.seekTo(ms)
    // Finishes the seek if no seek discontinuity is reported in time.
    val fallback = Runnable {
      if (gen != seekGeneration) return@Runnable
      finishSeekApply()
    }
    seekCompleteRunnable = fallback
    mainHandler.postDelayed(fallback, 450)
  }

  private fun finishSeekApply() {
    // Both the discontinuity callback and the fallback can reach here; whichever runs second finds
    // isSeeking false and returns.
    if (!isSeeking) return
    seekCompleteRunnable?.let { mainHandler.removeCallbacks(it) }
    seekCompleteRunnable = null
    isSeeking = false
    emitProgress()
    if (!paused) {
      schedulePlayWhenReady()
    }
  }

  private fun rebuildPlayer() {
    if (!isAttachedToWindow) return
    // Every rebuild starts from a released player, which clears seek, retry, ready and size state.
    releasePlayerOnly()
    if (sourceURI.isEmpty()) return

    val uri = Uri.parse(sourceURI)
    val headers = linkedMapOf<String, String>()
    if (referer.isNotEmpty()) {
      // Sent as a default request property on every HTTP request for this source.
      headers["Referer"] = referer
    }
    val httpFactory =
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
    val mediaSource =
        if (sourceURI.contains(".m3u8", ignoreCase = true)) {
          HlsMediaSource.Factory(httpFactory).createMediaSource(MediaItem.fromUri(uri))
        } else {
          ProgressiveMediaSource.Factory(httpFactory).createMediaSource(MediaItem.fromUri(uri))
        }

    player = ExoPlayer.Builder(context).build().also { ex ->
      ex.setAudioAttributes(
          AudioAttributes.Builder()
              .setUsage(C.USAGE_MEDIA)
              .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
              .build(),
          true,
      )
      playerView.player = ex
      ex.setMediaSource(mediaSource)
      ex.prepare()
      ex.playWhenReady = !paused
      ex.addListener(
          object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
              if (playbackState == Player.STATE_READY) {
                if (!readyEmitted) {
                  readyEmitted = true
                  emitType("vready")
                }
                // Play is reissued on each READY state while not paused, including READY reached
                // again after buffering.
                if (!paused) {
                  schedulePlayWhenReady()
                }
              }
              emitProgress()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
              emitProgress()
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
              if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // Posted to the main handler; finishSeekApply then cancels the pending 450 ms
                // fallback.
                mainHandler.post { finishSeekApply() }
              }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
              val w = videoSize.width
              val h = videoSize.height
              // Zero dimensions and repeated sizes are filtered out, so "vsize" fires only on a
              // real change.
              if (w > 0 && h > 0 && (w != videoWidth || h != videoHeight)) {
                videoWidth = w
                videoHeight = h
                emitType(
                    "vsize",
                    mapOf(
                        "vw" to w.toDouble(),
                        "vh" to h.toDouble(),
                    ),
                )
              }
            }

            override fun onPlayerError(error: PlaybackException) {
              emitType("verr", mapOf("message" to (error.message ?: "error")))
            }
          })
    }
    if (!paused) {
      schedulePlayWhenReady()
    }
  }

  private fun schedulePlayWhenReady() {
    if (paused || !isAttachedToWindow) return
    playInternal()
    playRetryRunnable?.let { mainHandler.removeCallbacks(it) }
    // The retry captures workGeneration, so a rebuild request or a detach makes it a no-op.
    val gen = workGeneration
    playRetryRunnable = Runnable {
      if (gen != workGeneration || paused || !isAttachedToWindow) return@Runnable
      val ex = player ?: return@Runnable
      // A single retry after 150 ms, only when the player is READY but still not playing.
      if (ex.playbackState == Player.STATE_READY && !ex.isPlaying) {
        playInternal()
      }
    }.also { mainHandler.postDelayed(it, 150) }
  }

  private fun playInternal() {
    player?.playWhenReady = true
    player?.play()
  }

  private fun releasePlayerOnly() {
    seekCompleteRunnable?.let { mainHandler.removeCallbacks(it) }
    seekCompleteRunnable = null
    isSeeking = false
    playRetryRunnable?.let { mainHandler.removeCallbacks(it) }
    playRetryRunnable = null
    playerView.player = null
    player?.release()
    player = null
    readyEmitted = false
    lastAppliedSeekSec = -1.0
    videoWidth = 0
    videoHeight = 0
  }

  private fun teardownPlayer() {
    invalidatePendingWork()
    releasePlayerOnly()
  }

  /**
   * While seeking, the requested second is returned so reports do not show the old position before
   * the seek lands.
   */
  private fun reportingCurrentSec(): Double {
    if (isSeeking && lastAppliedSeekSec >= 0) {
      return lastAppliedSeekSec
    }
    val ex = player ?: return 0.0
    val posMs = ex.currentPosition
    return if (posMs == C.TIME_UNSET) 0.0 else posMs / 1000.0
  }

  private fun emitProgress() {
    val p = player ?: return
    val durMs = p.duration
    // TIME_UNSET or a non-positive duration is reported as 0.
    val durSec = if (durMs != C.TIME_UNSET && durMs > 0) durMs / 1000.0 else 0.0
    val bufMs = p.bufferedPosition
    val bufSec = if (bufMs != C.TIME_UNSET && bufMs > 0) bufMs / 1000.0 else 0.0
    // During a seek the paused prop is reported instead of the player's isPlaying.
    val reportedPaused = if (isSeeking) paused else !p.isPlaying
    emitType(
        "vt",
        mapOf(
            "t" to reportingCurrentSec(),
            "d" to durSec,
            "buf" to bufSec,
            "paused" to reportedPaused,
        ),
    )
  }

  private fun emitType(type: String, extra: Map<String, Any>? = null) {
    val ctx = context as? ReactContext ?: return
    val event = Arguments.createMap()
    event.putString("type", type)
    // Int, Long and Float values are all sent as doubles; values of any other type are dropped.
    extra?.forEach { (k, v) ->
      when (v) {
        is Double -> event.putDouble(k, v)
        is Boolean -> event.putBoolean(k, v)
        is String -> event.putString(k, v)
        is Int -> event.putDouble(k, v.toDouble())
        is Long -> event.putDouble(k, v.toDouble())
        is Float -> event.putDouble(k, v.toDouble())
      }
    }
    // The event is addressed to this view's id.
    ctx.getJSModule(RCTEventEmitter::class.java)
        .receiveEvent(id, "onNativeVideoEvent", event)
  }
}
