/*
 * Shows a floating, draggable ExoPlayer video window for React Native. Without overlay permission
 * the window is embedded in the current activity's content view; with permission it is added to
 * WindowManager as a system overlay. JS calls and lifecycle callbacks are all posted to the main
 * handler. The session fields (sourceURI, referer, startAtSec, paused) outlive any single view and
 * player, so content-to-overlay migration and reattach can rebuild from them. workGeneration
 * invalidates listeners of released players, and floatW/floatH/posX/posY are shared by both
 * hosting modes.
 */
package com.nordario.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.nordario.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 视频悬浮窗：无悬浮窗权限时内嵌到 `android.R.id.content`；
 * 有权限时使用系统悬浮窗（TYPE_APPLICATION_OVERLAY）。
 */
class RNVideoFloatWindowModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * Event names sent to JS, plus a static handle to the live module so native code outside the
   * React bridge can query or migrate the window.
   */
  companion object {
    const val NAME = "RNVideoFloatWindow"
    const val EVENT_PAUSED = "RNVideoFloatWindowPaused"
    const val EVENT_CLOSED = "RNVideoFloatWindowClosed"
    const val EVENT_ERROR = "RNVideoFloatWindowError"

    /**
     * Holds the most recently constructed module; invalidate clears it only if it still points at
     * that same instance, so a newer module is not unset by an older one.
     */
    @Volatile
    private var instance: RNVideoFloatWindowModule? = null

    @JvmStatic
    fun hasActiveSession(): Boolean {
      // A session counts as active only when a URI is stored and the root view currently has a
      // parent, which covers both hosting modes.
      val m = instance ?: return false
      return m.sourceURI.isNotEmpty() && m.isShowing()
    }

    /** 尝试转为系统悬浮窗（需已有悬浮窗权限） */
    @JvmStatic
    fun migrateToSystemOverlayIfNeeded() {
      val m = instance ?: return
      // Migration touches views and WindowManager, so it is posted to the main thread whatever
      // thread the caller is on.
      m.mainHandler.post { m.migrateContentToOverlay() }
    }
  }

  /**
   * Every view and player mutation in this module runs through this handler, so the fields below
   * are only read and written on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * An empty sourceURI means no session; most entry points check it first.
   */
  private var sourceURI = ""
  private var referer = ""
  private var startAtSec = 0.0
  private var paused = false

  private var player: ExoPlayer? = null
  /**
   * Incremented by every release and rebuild; each player listener captures its own value and
   * ignores callbacks once the counter has moved on.
   */
  private var workGeneration = 0

  private var floatRoot: FrameLayout? = null
  private var playerView: StyledPlayerView? = null
  private var controlsMask: View? = null
  private var playBtn: ImageButton? = null
  private var hideControlsRunnable: Runnable? = null

  private var windowManager: WindowManager? = null
  private var overlayLp: WindowManager.LayoutParams? = null

  /**
   * Set only in content mode, where this parent view and its margins position the window; both are
   * nulled when switching to overlay.
   */
  private var contentHost: ViewGroup? = null
  private var contentLp: FrameLayout.LayoutParams? = null

  /** true = WindowManager 悬浮层；false = Activity content 画中画 */
  private var usingOverlayType = false

  /**
   * Window size and top-left offset in pixels, used as margins in content mode and as x/y in
   * overlay mode.
   */
  private var floatW = 0
  private var floatH = 0
  private var posX = 0
  private var posY = 0

  /**
   * Caps the automatic jump to the overlay settings screen at one per module instance.
   */
  private var requestedOverlayOnce = false

  init {
    instance = this
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  /**
   * Unregisters lifecycle callbacks before the bridge tears down, so no further migrations are
   * posted to this instance, and closes the window and its player, which nothing could reach
   * afterwards.
   */
  override fun invalidate() {
    reactContext.removeLifecycleEventListener(this)
    if (instance === this) instance = null
    mainHandler.post { dismissInternal(false) }
    super.invalidate()
  }

  override fun onHostResume() {
    // Posted rather than run inline so it runs after the current lifecycle dispatch, on the same
    // queue as the rest of the view work.
    mainHandler.post {
      // 回到应用：内嵌画中画在已有权限时转为系统悬浮窗
      if (sourceURI.isNotEmpty() && !usingOverlayType && canDrawOverlays()) {
        // 已有权限才悄悄用 overlay；没权限保持 content，避免回来引导弹窗
        migrateContentToOverlay()
      }
    }
  }

  override fun onHostPause() {
    // Without permission migrateContentToOverlay returns false and the embedded window simply
    // stays in the activity.
    mainHandler.post {
      // 退后台：尝试用系统悬浮窗播放
      migrateContentToOverlay()
    }
  }

  override fun onHostDestroy() {}

  private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(reactContext)

  private fun isShowing(): Boolean {
    val root = floatRoot ?: return false
    // An attached view always has a parent, whether it is hosted in the activity content or added
    // through WindowManager. In content mode the parent must also still be in a window: the
    // content view of a destroyed activity keeps its children but shows nothing.
    return root.parent != null && (usingOverlayType || root.isAttachedToWindow)
  }

  private fun activityContent(activity: Activity?): ViewGroup? {
    activity ?: return null
    return try {
      // Any failure while reaching the window or decor view yields null, which callers treat as
      // "cannot embed".
      activity.window?.decorView?.findViewById(android.R.id.content)
    } catch (_: Exception) {
      null
    }
  }

  @ReactMethod
  fun hasOverlayPermission(promise: Promise) {
    promise.resolve(canDrawOverlays())
  }

  @ReactMethod
  fun requestOverlayPermission(promise: Promise) {
    // With no foreground activity the settings screen cannot be started, so the promise resolves
    // false.
    val act = currentActivity ?: run {
      promise.resolve(false)
      return
    }
    if (canDrawOverlays()) {
      promise.resolve(true)
      return
    }
    try {
      openOverlaySettings(act)
      // Resolves true once the settings screen is opened, not once the user grants permission;
      // callers must re-check with hasOverlayPermission.
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun show(options: ReadableMap, promise: Promise) {
    // A missing or blank sourceURI resolves false without touching any existing window.
    val uri = options.getString("sourceURI")?.trim().orEmpty()
    if (uri.isEmpty()) {
      promise.resolve(false)
      return
    }
    // Absent keys default to no referer, start at 0 and playing; a negative start is clamped to 0
    // before showInternal.
    val ref = if (options.hasKey("referer")) options.getString("referer")?.trim().orEmpty() else ""
    val at = if (options.hasKey("startAtSec")) options.getDouble("startAtSec") else 0.0
    val wantPaused = if (options.hasKey("paused")) options.getBoolean("paused") else false

    mainHandler.post {
      try {
        showInternal(uri, ref, maxOf(0.0, at), wantPaused)
        promise.resolve(isShowing())
      } catch (_: Exception) {
        // Any failure tears the window down and clears the session, so a half-built view is never
        // left attached.
        dismissInternal(false)
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun setPaused(pausedValue: Boolean) {
    // Emits the paused event even when JS set the value itself, so listeners always see the
    // current state.
    mainHandler.post {
      paused = pausedValue
      applyPaused()
      updatePlayButton()
      scheduleHideControls()
      emitPaused()
    }
  }

  @ReactMethod
  fun dismiss() {
    mainHandler.post { dismissInternal(false) }
  }

  /** 按需恢复悬浮窗 */
  @ReactMethod
  fun reattachIfNeeded(promise: Promise) {
    reattachIfNeededWithFlag(false, promise)
  }

  /**
   * @param forceOverlay true：无权限时也尝试系统悬浮窗，失败时引导一次授权。
   *                     false：无权限时保持 content 画中画。
   */
  @ReactMethod
  fun reattachIfNeededWithFlag(forceOverlay: Boolean, promise: Promise) {
    // Resolves true only when a window ends up attached; with forceOverlay it also requires
    // overlay mode.
    mainHandler.post {
      try {
        if (sourceURI.isEmpty()) {
          promise.resolve(false)
          return@post
        }
        // Without permission and without forceOverlay, stays in content mode and only rebuilds the
        // embedded window if it is detached.
        if (!forceOverlay && !canDrawOverlays()) {
          if (!isShowing()) {
            val act = currentActivity ?: run {
              promise.resolve(false)
              return@post
            }
            // Resumes at the player's position, or at startAtSec when there is no player.
            showAsContent(act, sourceURI, referer, currentPositionSec(), paused)
          }
          promise.resolve(isShowing())
        } else {
          // 迁移到系统悬浮窗；失败且无权限时引导一次授权
          if (!migrateContentToOverlay() && forceOverlay && !canDrawOverlays()) {
            tryRequestOverlayPermissionOnce()
          }
          promise.resolve(usingOverlayType && isShowing())
        }
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }
  }

  private fun showInternal(uri: String, refererVal: String, startAt: Double, wantPaused: Boolean) {
    // The session is stored before any view work, so a later reattach can rebuild from it even if
    // this call throws.
    sourceURI = uri
    referer = refererVal
    startAtSec = startAt
    paused = wantPaused

    // An attached window keeps its view and position; only the player is rebuilt for the new URI,
    // start and paused state.
    if (isShowing()) {
      rebuildPlayer()
      // 内嵌显示时，有权限则转系统悬浮窗
      if (!usingOverlayType && canDrawOverlays()) {
        migrateContentToOverlay()
      }
      return
    }

    if (canDrawOverlays()) {
      showAsOverlay(uri, refererVal, startAt, wantPaused)
      return
    }

    // The exception propagates to show, which dismisses and resolves false.
    val act = currentActivity
    if (act == null || activityContent(act) == null) {
      throw IllegalStateException("no activity/content for float window")
    }
    // 无权限：立即画中画，不依赖退出页面才弹授权
    showAsContent(act, uri, refererVal, startAt, wantPaused)
    // 引导一次悬浮窗授权
    tryRequestOverlayPermissionOnce()
  }

  /** 有权限时把内嵌画中画移到系统悬浮窗；未显示时直接新建系统悬浮窗 */
  fun migrateContentToOverlay(): Boolean {
    // Returns whether an overlay window is attached when it finishes; an empty session always
    // yields false.
    if (sourceURI.isEmpty()) return false
    if (usingOverlayType && isShowing()) {
      // Already in overlay mode: resumes playback only when the session is unpaused and never
      // forces a pause.
      if (!paused) applyPaused()  // 不改变暂停状态
      return true
    }
    if (!canDrawOverlays()) return false

    // With no attached root, a fresh overlay is built at the current playback position instead of
    // moving a view.
    val root = floatRoot?.takeIf { isShowing() } ?: run {
      return try {
        showAsOverlay(sourceURI, referer, currentPositionSec(), paused)
        isShowing()
      } catch (_: Exception) {
        false
      }
    }

    // 同一 playerView 搬到 Window，不重建画面
    try {
      (root.parent as? ViewGroup)?.removeView(root)
    } catch (_: Exception) {
    }
    // Content-mode state is dropped before the flag flips, so applyPosition now writes overlay
    // x/y.
    contentHost = null
    contentLp = null
    usingOverlayType = true

    val wm = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager = wm
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      WindowManager.LayoutParams.TYPE_PHONE
    }
    // Size and position are computed only if never set, so a window dragged in content mode keeps
    // its place in overlay mode.
    if (floatW <= 0 || floatH <= 0) computeSizeAndDefaultPos()
    // NOT_FOCUSABLE leaves key input with the app underneath and NOT_TOUCH_MODAL passes touches
    // outside the window through to it.
    val lp = WindowManager.LayoutParams(
      floatW,
      floatH,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = posX
      y = posY
    }
    overlayLp = lp
    return try {
      wm.addView(root, lp)
      if (!paused) applyPaused()  // 不改变暂停状态
      true
    } catch (_: Exception) {
      // On addView failure the root is already detached from the activity, so isShowing is now
      // false and the flag is reset.
      usingOverlayType = false
      false
    }
  }

  /**
   * Width is 42% of screen width but at least 168dp, height is 16:9, placed 8dp from the right and
   * at least 48dp or 12% of height from the top. Example: 1080x2340 at density 3 gives max(454,
   * 504) = 504 wide, 284 tall, x = 552, y = max(144, 281) = 281.
   */
  private fun computeSizeAndDefaultPos() {
    val density = reactContext.resources.displayMetrics.density
    val screenW = reactContext.resources.displayMetrics.widthPixels
    val screenH = reactContext.resources.displayMetrics.heightPixels
    floatW = maxOf((screenW * 0.42f).roundToInt(), (168f * density).roundToInt())
    floatH = (floatW * 9f / 16f).roundToInt()
    posX = maxOf(8, screenW - floatW - (8f * density).roundToInt())
    posY = maxOf((48f * density).roundToInt(), (screenH * 0.12f).roundToInt())
  }

  /**
   * Always builds a new view and recomputes size and position, so a previous drag offset is not
   * kept here.
   */
  private fun showAsContent(activity: Activity, uri: String, refererVal: String, startAt: Double, wantPaused: Boolean) {
    sourceURI = uri
    referer = refererVal
    startAtSec = startAt
    paused = wantPaused
    usingOverlayType = false
    windowManager = null
    overlayLp = null

    // Throws before any view is built, leaving the fields from the lines above set.
    val host = activityContent(activity) ?: throw IllegalStateException("activity content null")
    computeSizeAndDefaultPos()
    val density = reactContext.resources.displayMetrics.density
    val root = buildFloatView(density)
    floatRoot = root

    val lp = FrameLayout.LayoutParams(floatW, floatH).apply {
      gravity = Gravity.TOP or Gravity.START
      leftMargin = posX
      topMargin = posY
    }
    contentLp = lp
    contentHost = host
    host.addView(root, lp)
    // Runs after buildFloatView so the new playerView exists to receive the player.
    rebuildPlayer()
  }

  private fun showAsOverlay(uri: String, refererVal: String, startAt: Double, wantPaused: Boolean) {
    // Throws without permission; an exception from wm.addView also propagates to the caller.
    if (!canDrawOverlays()) throw IllegalStateException("no overlay permission")
    sourceURI = uri
    referer = refererVal
    startAtSec = startAt
    paused = wantPaused
    usingOverlayType = true
    contentHost = null
    contentLp = null
    computeSizeAndDefaultPos()
    val density = reactContext.resources.displayMetrics.density
    val wm = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager = wm
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      WindowManager.LayoutParams.TYPE_PHONE
    }
    val lp = WindowManager.LayoutParams(
      floatW,
      floatH,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = posX
      y = posY
    }
    overlayLp = lp
    val root = buildFloatView(density)
    floatRoot = root
    wm.addView(root, lp)
    rebuildPlayer()
  }

  private fun tryRequestOverlayPermissionOnce() {
    if (requestedOverlayOnce || canDrawOverlays()) return
    // The flag is set before the activity check, so a call with no activity still uses up the
    // single attempt.
    requestedOverlayOnce = true
    val act = currentActivity ?: return
    openOverlaySettings(act)
  }

  private fun openOverlaySettings(activity: Activity) {
    // startActivity can throw; requestOverlayPermission catches that, while other callers rely on
    // their own try blocks.
    activity.startActivity(
      Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${reactContext.packageName}")
      )
    )
  }

  private fun buildFloatView(density: Float): FrameLayout {
    // Builds a new view tree and, as side effects, replaces the playerView, controlsMask and
    // playBtn fields; the player is attached later by rebuildPlayer.
    val root = FrameLayout(reactContext).apply {
      // Clipping to the rounded background's outline keeps the video inside the rounded corners.
      clipToOutline = true
      background = GradientDrawable().apply {
        setColor(Color.BLACK)
        cornerRadius = 6f * density
      }
      elevation = 24f * density
    }

    val pv = LayoutInflater
      .from(reactContext)
      .inflate(R.layout.rn_news_av_player_view, root, false) as StyledPlayerView
    // The built-in controller is off because the mask below supplies play and close buttons.
    pv.useController = false
    pv.setShutterBackgroundColor(Color.BLACK)
    pv.setBackgroundColor(Color.BLACK)
    pv.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    playerView = pv
    root.addView(pv)

    // Semi-transparent layer over the video that carries both buttons; hiding it hides all
    // controls at once.
    val mask = FrameLayout(reactContext).apply {
      setBackgroundColor(Color.parseColor("#48000000"))
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      visibility = View.VISIBLE
    }
    controlsMask = mask
    root.addView(mask)

    val play = ImageButton(reactContext).apply {
      setBackgroundColor(Color.TRANSPARENT)
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      setImageResource(android.R.drawable.ic_media_pause)
      val size = (44f * density).roundToInt()
      layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
      setOnClickListener {
        // Flips the session state, then syncs player, icon and JS, and restarts the auto-hide
        // timer.
        paused = !paused
        applyPaused()
        updatePlayButton()
        emitPaused()
        scheduleHideControls()
      }
    }
    playBtn = play
    mask.addView(play)

    val close = ImageButton(reactContext).apply {
      setBackgroundColor(Color.parseColor("#73000000"))
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
      val size = (28f * density).roundToInt()
      layoutParams = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
        topMargin = (4f * density).roundToInt()
        marginEnd = (4f * density).roundToInt()
      }
      setOnClickListener {
        // Dismissing clears the whole session before JS is told the window was closed.
        dismissInternal(false)
        emitClosed()
      }
    }
    mask.addView(close)

    // Drag state lives in the listener closure, so each built view tracks its own gesture.
    var downX = 0f
    var downY = 0f
    var startX = 0
    var startY = 0
    var moved = false

    root.setOnTouchListener { _, ev ->
      when (ev.actionMasked) {
        // Returning true on DOWN is what makes the view receive the following MOVE and UP events.
        MotionEvent.ACTION_DOWN -> {
          downX = ev.rawX
          downY = ev.rawY
          startX = posX
          startY = posY
          moved = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = (ev.rawX - downX).roundToInt()
          val dy = (ev.rawY - downY).roundToInt()
          // Movement over 4px on either axis marks a drag; once set it stays set until the next
          // DOWN, so the release will not toggle controls.
          if (abs(dx) > 4 || abs(dy) > 4) moved = true
          val screenW = reactContext.resources.displayMetrics.widthPixels
          val screenH = reactContext.resources.displayMetrics.heightPixels
          // Keeps the window on screen. Example: screen 1080 wide, window 504, startX 552, dx +600
          // gives 1152, clamped to 576.
          posX = minOf(maxOf(0, startX + dx), maxOf(0, screenW - floatW))
          posY = minOf(maxOf(0, startY + dy), maxOf(0, screenH - floatH))
          applyPosition()
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          // A tap that never moved past the threshold shows or hides the controls.
          if (!moved) toggleControls()
          true
        }
        else -> false
      }
    }

    updatePlayButton()
    scheduleHideControls()
    return root
  }

  private fun applyPosition() {
    val root = floatRoot ?: return
    // Overlay mode moves the window through WindowManager; content mode moves it through the
    // view's margins.
    if (usingOverlayType) {
      val lp = overlayLp ?: return
      val wm = windowManager ?: return
      lp.x = posX
      lp.y = posY
      try {
        wm.updateViewLayout(root, lp)
      } catch (_: Exception) {
      }
    } else {
      val lp = contentLp ?: return
      lp.leftMargin = posX
      lp.topMargin = posY
      // The params are assigned back so the margin change is applied on the next layout.
      root.layoutParams = lp
      root.requestLayout()
    }
  }

  private fun rebuildPlayer() {
    // Any previous player is released first, so there is never more than one.
    releasePlayerOnly()
    if (sourceURI.isEmpty()) return

    // Listeners of this player act only while the counter still equals this value.
    val generation = ++workGeneration
    val uri = Uri.parse(sourceURI)
    val httpHeaders = mutableMapOf<String, String>()
    // The Referer header is sent only when one was given.
    if (referer.isNotEmpty()) httpHeaders["Referer"] = referer

    val dataSourceFactory = DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setDefaultRequestProperties(httpHeaders)

    val mediaItem = MediaItem.fromUri(uri)
    val mediaSource: BaseMediaSource =
      if (sourceURI.contains(".m3u8", ignoreCase = true)) {
        HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
      } else {
        ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
      }

    val exo = ExoPlayer.Builder(reactContext).build()
    player = exo
    // The true flag asks ExoPlayer to manage audio focus for this media playback.
    exo.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build(),
      true
    )
    playerView?.player = exo
    exo.setMediaSource(mediaSource)
    exo.prepare()
    // Start offsets of 0.2s or less play from the beginning without a seek.
    if (startAtSec > 0.2) {
      exo.seekTo((startAtSec * 1000).toLong())
    }
    exo.playWhenReady = !paused
    exo.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        // Callbacks from a player replaced or released since are ignored.
        if (generation != workGeneration) return
        if (playbackState == Player.STATE_READY && !paused) {
          exo.playWhenReady = true
          exo.play()
        }
      }

      override fun onPlayerError(error: PlaybackException) {
        val map = Arguments.createMap()
        // The message falls back to "error" when the exception has none.
        map.putString("message", error.message ?: "error")
        emitEvent(EVENT_ERROR, map)
      }
    })
    if (!paused) exo.play()
  }

  private fun applyPaused() {
    // Does nothing while no player exists; the paused field still takes effect when rebuildPlayer
    // runs.
    val p = player ?: return
    if (paused) {
      p.playWhenReady = false
      p.pause()
    } else {
      p.playWhenReady = true
      p.play()
    }
  }

  private fun updatePlayButton() {
    playBtn?.setImageResource(
      if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause
    )
  }

  private fun toggleControls() {
    val mask = controlsMask ?: return
    if (mask.visibility == View.VISIBLE) {
      mask.visibility = View.GONE
      // Cancels the pending auto-hide so it cannot fire after a manual hide.
      hideControlsRunnable?.let { mainHandler.removeCallbacks(it) }
    } else {
      mask.visibility = View.VISIBLE
      scheduleHideControls()
    }
  }

  private fun scheduleHideControls() {
    // Any earlier timer is cancelled first, so only the latest schedule can hide the mask.
    hideControlsRunnable?.let { mainHandler.removeCallbacks(it) }
    if (paused) {
      // While paused the controls stay visible and no timer is set.
      controlsMask?.visibility = View.VISIBLE
      return
    }
    val r = Runnable {
      // Re-checks paused at fire time, since the user may have paused during the 2.5s delay.
      if (!paused) controlsMask?.visibility = View.GONE
    }
    hideControlsRunnable = r
    mainHandler.postDelayed(r, 2500)
  }

  private fun currentPositionSec(): Double {
    val p = player ?: return startAtSec
    val ms = p.currentPosition
    // With no player, or no known position, falls back to the stored start offset.
    if (ms == C.TIME_UNSET) return startAtSec
    return ms / 1000.0
  }

  private fun dismissInternal(keepSession: Boolean) {
    // The hide timer is cancelled first, so it cannot touch a mask that is being discarded.
    hideControlsRunnable?.let { mainHandler.removeCallbacks(it) }
    hideControlsRunnable = null
    releasePlayerOnly()

    val root = floatRoot
    if (root != null) {
      try {
        // Removal goes through the owner matching the current mode; failures are swallowed so
        // cleanup always reaches the resets below.
        if (usingOverlayType) {
          windowManager?.removeView(root)
        } else {
          (root.parent as? ViewGroup)?.removeView(root)
        }
      } catch (_: Exception) {
      }
    }
    floatRoot = null
    contentHost = null
    contentLp = null
    overlayLp = null
    playerView = null
    playBtn = null
    controlsMask = null
    windowManager = null
    usingOverlayType = false

    // keepSession leaves URI, referer, start and paused intact so a later reattach can rebuild;
    // false ends the session.
    if (!keepSession) {
      sourceURI = ""
      referer = ""
      startAtSec = 0.0
      paused = false
    }
  }

  private fun releasePlayerOnly() {
    // Bumping the counter makes callbacks still queued by the old player no-ops.
    workGeneration++
    playerView?.player = null
    player?.release()
    player = null
  }

  private fun emitPaused() {
    val map = Arguments.createMap()
    map.putBoolean("paused", paused)
    emitEvent(EVENT_PAUSED, map)
  }

  private fun emitClosed() {
    emitEvent(EVENT_CLOSED, Arguments.createMap())
  }

  /** 仅在 React 实例可用时向 JS 发送事件 */
  internal fun emitEvent(name: String, payload: WritableMap) {
    if (!reactContext.hasActiveReactInstance()) return
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, payload)
  }

  /**
   * Empty methods that let a JS NativeEventEmitter subscribe to this module; events are sent
   * through emitEvent regardless of subscriptions.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
