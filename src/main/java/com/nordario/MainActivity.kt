/*
 * Hosts the app's navigation activity and routes Android lifecycle callbacks to the native video
 * picture-in-picture, floating-window, push and analytics helpers. Push intents, received at
 * creation or through onNewIntent, are kept once as launch data and emitted as clicks. On entering
 * picture-in-picture, the activity notifies the PiP module and attaches a decor-view layout
 * listener that reports surface changes. On leaving, it detaches the listener and restores the
 * isolated UI, and both paths emit a mode-change event.
 */
package com.nordario

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import com.nordario.media.RNVideoFloatWindowModule
import com.nordario.media.RNVideoPipModule
import com.nordario.media.RNVideoPipPlaybackHelper
import com.nordario.media.RNVideoPipUiIsolator
import com.nordario.navigation.BottomTabIconTuner
import com.nordario.push.RNGetuiPushModule
import com.nordario.stat.UmengBootstrap
import com.reactnativenavigation.NavigationActivity

class MainActivity : NavigationActivity() {
  /**
   * Ensures the listener is added to the decor view at most once and removed only after it was
   * added.
   */
  private var pipLayoutListenerAttached = false

  /**
   * While in PiP, any layout change of the decor view, such as a resize, is treated as a possible
   * change of the PiP surface.
   */
  private val pipLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
    if (isInPictureInPictureMode) {
      RNVideoPipPlaybackHelper.onPipSurfaceLikelyChanged(this)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so the navigation layout is built with it.
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    handlePushIntent(intent)
    syncPipParams()
  }

  override fun onResume() {
    super.onResume()
    UmengBootstrap.resumeFirstSessionOnce(this)
    BottomTabIconTuner.scheduleTune(this)
  }

  override fun onPause() {
    // The floating window is offered the move to a system overlay before super.onPause runs;
    // onUserLeaveHint does the same.
    RNVideoFloatWindowModule.migrateToSystemOverlayIfNeeded()
    super.onPause()
    // Keep media running while shown in picture-in-picture
    if (isInPictureInPictureMode) {
      RNVideoPipPlaybackHelper.resumeMediaHosts(this)
      if (RNVideoPipModule.playing) {
        RNVideoPipPlaybackHelper.applyPlay(this)
      }
    }
  }

  override fun onUserLeaveHint() {
    RNVideoFloatWindowModule.migrateToSystemOverlayIfNeeded()
    super.onUserLeaveHint()
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }
    if (isInPictureInPictureMode) {
      RNVideoPipModule.onEnteredPictureInPicture(this)
      attachPipLayoutListener()
    } else {
      detachPipLayoutListener()
      RNVideoPipUiIsolator.restore()
    }
    RNVideoPipModule.emitPipModeChanged(isInPictureInPictureMode)
  }

  @Deprecated("Deprecated in Java")
  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode)
    // From API 26 the two-argument override's super call also reaches this method, so it acts only
    // on older versions to avoid handling each change twice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (isInPictureInPictureMode) {
        RNVideoPipModule.onEnteredPictureInPicture(this)
        attachPipLayoutListener()
      } else {
        detachPipLayoutListener()
        RNVideoPipUiIsolator.restore()
      }
      RNVideoPipModule.emitPipModeChanged(isInPictureInPictureMode)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // A configuration change while in PiP, such as a window size change, may also mean a new
    // surface.
    if (isInPictureInPictureMode) {
      RNVideoPipPlaybackHelper.onPipSurfaceLikelyChanged(this)
    }
  }

  private fun attachPipLayoutListener() {
    if (pipLayoutListenerAttached) {
      return
    }
    // With no window, it returns without setting the flag, so a later call can try again.
    val decorView = window?.decorView ?: return
    decorView.addOnLayoutChangeListener(pipLayoutListener)
    pipLayoutListenerAttached = true
  }

  private fun detachPipLayoutListener() {
    if (!pipLayoutListenerAttached) {
      return
    }
    window?.decorView?.removeOnLayoutChangeListener(pipLayoutListener)
    pipLayoutListenerAttached = false
  }

  fun syncPipParams() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    try {
      // Any exception from building or applying the params is swallowed, so startup and callers
      // carry on.
      setPictureInPictureParams(RNVideoPipModule.buildParams(this))
    } catch (_: Exception) {}
  }

  override fun onDestroy() {
    // The analytics kill hook runs only when the activity is really finishing, not when it is
    // recreated.
    if (isFinishing) {
      UmengBootstrap.onKillProcess(this)
    }
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls see this push.
    setIntent(intent)
    handlePushIntent(intent)
  }

  private fun handlePushIntent(intent: Intent?) {
    // Both a "data" string extra and the push action are required; if either is missing, the
    // intent is ignored.
    val dataJson = intent?.getStringExtra("data") ?: return
    if (intent.action != "android.intent.action.push") return
    // Only the first push is kept as launch data; later pushes are only emitted as clicks.
    if (RNGetuiPushModule.launchPushData == null) {
      RNGetuiPushModule.launchPushData = dataJson
    }
    RNGetuiPushModule.emitPushClick(dataJson)
  }
}
