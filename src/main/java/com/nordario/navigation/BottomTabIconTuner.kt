/*
 * Normalizes icon and title size, top margins, scale type and vertical offset inside the
 * navigation library's bottom tab bar to fixed dp values. scheduleTune resets the retry counter
 * and cancels a waiting retry, then searches for the bar in a callback posted to the decor view,
 * retrying every 100 ms up to 60 times while the bar is missing or has no children. Once the bar
 * is found, the values are applied at once, a global-layout listener reapplies them after every
 * layout, and a pre-draw listener removes itself after a pass that finds everything already
 * correct. The singleton's handler, counter, listeners and weak bar reference are shared by every
 * activity that calls scheduleTune.
 */
package com.nordario.navigation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.reactnativenavigation.R
import java.lang.ref.WeakReference

/**
 * ボトムタブのアイコンとタイトルのサイズ・余白・translationY を固定値に正規化する。
 *
 * bottomTabs が見つかるまでリトライし、GlobalLayout / PreDraw で再適用する。
 */
object BottomTabIconTuner {
  private const val ICON_DP = 22f
  private const val RETRY_MS = 100L
  /**
   * Caps retries at 60 × 100 ms, about six seconds per scheduleTune call.
   */
  private const val MAX_ATTEMPTS = 60

  private const val ICON_TOP_MARGIN_DP = 6f
  private const val TITLE_TOP_MARGIN_DP = 0f
  private const val ICON_TRANSLATION_Y_DP = 0f
  private const val TITLE_UP_SHIFT_DP = 0f

  private val handler = Handler(Looper.getMainLooper())
  private var attempts = 0
  private var retryRunnable: Runnable? = null
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  // PreDraw は毎フレーム走るため参照を保持し、detach 時に必ず解除する
  private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
  /**
   * Weak so the singleton does not keep the bar alive; a cleared reference makes ensureTuneHooks
   * install fresh listeners.
   */
  private var observedBottomTabsRef: WeakReference<ViewGroup>? = null

  /**
   * Restarts the attempt budget and cancels the retry waiting on the handler; a lookup already
   * posted to the decor view still runs.
   */
  fun scheduleTune(activity: Activity) {
    attempts = 0
    retryRunnable?.let { handler.removeCallbacks(it) }
    retryRunnable = null
    tryTune(activity)
  }

  private fun tryTune(activity: Activity) {
    // Without a window there is no view tree to search, so this counts as a failed attempt.
    val decorView = activity.window?.decorView ?: run {
      retry(activity)
      return
    }
    decorView.post {
      val bottomTabs = decorView.findViewById<View>(R.id.bottomTabs) as? ViewGroup
      // A bar with no children counts as not ready, since there are no tabs to tune.
      if (bottomTabs == null || bottomTabs.childCount == 0) {
        retry(activity)
        return@post
      }
      val d = activity.resources.displayMetrics.density
      // Hooks come first so later layouts are covered, then the pre-draw listener, then an
      // immediate pass whose writes the next pre-draw check will find in place.
      ensureTuneHooks(bottomTabs, d)
      armOneShotPreDraw(bottomTabs, d)
      applyTune(bottomTabs, d)
    }
  }

  private fun retry(activity: Activity) {
    // Once the budget is spent the search stops without notice; only a new scheduleTune call
    // restarts it.
    if (attempts >= MAX_ATTEMPTS) return
    attempts += 1
    val r = Runnable { tryTune(activity) }
    retryRunnable = r
    handler.postDelayed(r, RETRY_MS)
  }

  private fun ensureTuneHooks(bottomTabs: ViewGroup, d: Float) {
    // The same bar, compared by identity, with a live listener keeps its hooks, so repeated
    // scheduling does not stack layout listeners.
    if (observedBottomTabsRef?.get() === bottomTabs && layoutListener != null) {
      return
    }
    // This also clears the pre-draw listener, which armOneShotPreDraw registers again right after.
    detachLayoutListener()
    val ref = WeakReference(bottomTabs)
    observedBottomTabsRef = ref
    // The listener reaches the view through the weak reference, so this singleton does not keep a
    // destroyed activity's views.
    val listener = ViewTreeObserver.OnGlobalLayoutListener { ref.get()?.let { applyTune(it, d) } }
    layoutListener = listener
    bottomTabs.viewTreeObserver.addOnGlobalLayoutListener(listener)
  }

  /**
   * 描画直前に正規化を再適用する PreDraw リスナーを登録する。
   *  - 正規化できたら自身を self-remove して終了（毎フレームのオーバーヘッドを避ける）
   *  - 達成できなかった場合のみアクティブのまま継続
   */
  private fun armOneShotPreDraw(bottomTabs: ViewGroup, d: Float) {
    // Removes the previous pre-draw listener from this bar's observer before the new one is added.
    preDrawListener?.let { old ->
      if (bottomTabs.viewTreeObserver.isAlive) {
        bottomTabs.viewTreeObserver.removeOnPreDrawListener(old)
      }
    }
    val listener = object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        val r = applyTune(bottomTabs, d)
        // Removal needs a pass that changed nothing and saw at least one icon; a pass that wrote
        // any value reports not correct, so after a change the listener lasts at least one more
        // frame.
        if (r.allCorrect && r.iconCount > 0) {
          if (bottomTabs.viewTreeObserver.isAlive) {
            bottomTabs.viewTreeObserver.removeOnPreDrawListener(this)
          }
          // Clears the field only if no newer listener has replaced this one.
          if (preDrawListener === this) preDrawListener = null
        }
        // True lets every frame draw; tuning runs before the draw, not in place of it.
        return true
      }
    }
    preDrawListener = listener
    bottomTabs.viewTreeObserver.addOnPreDrawListener(listener)
  }

  private data class TuneResult(val iconCount: Int, val allCorrect: Boolean)

  /**
   * Removal is skipped when the bar has been collected or its observer is dead, but the fields are
   * cleared in every case.
   */
  private fun detachLayoutListener() {
    observedBottomTabsRef?.get()?.let { vg ->
      if (vg.viewTreeObserver.isAlive) {
        layoutListener?.let { vg.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        preDrawListener?.let { vg.viewTreeObserver.removeOnPreDrawListener(it) }
      }
    }
    observedBottomTabsRef = null
    layoutListener = null
    preDrawListener = null
  }

  /**
   * Pixel values are truncated: at density 2.625, 22 dp gives 57 px (from 57.75) and 6 dp gives 15
   * px (from 15.75).
   */
  private fun applyTune(root: ViewGroup, d: Float): TuneResult {
    val px = (ICON_DP * d).toInt()
    val iconTopMargin = (ICON_TOP_MARGIN_DP * d).toInt()
    val titleTopMargin = (TITLE_TOP_MARGIN_DP * d).toInt()
    val iconTranslationYPx = ICON_TRANSLATION_Y_DP * d
    val titleTranslationYPx = TITLE_UP_SHIFT_DP * d
    var allCorrect = true
    var modified = false
    var count = 0

    fun walk(view: View) {
      when (view) {
        is ImageView -> {
          count += 1
          var complete = true
          // Margin params get size and top margin; other params get only the size.
          val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
          if (lp != null) {
            if (lp.width != px || lp.height != px || lp.topMargin != iconTopMargin) {
              lp.width = px
              lp.height = px
              lp.topMargin = iconTopMargin
              view.layoutParams = lp
              modified = true
              complete = false
            }
          } else {
            val vlp = view.layoutParams
            if (vlp != null && (vlp.width != px || vlp.height != px)) {
              vlp.width = px
              vlp.height = px
              view.layoutParams = vlp
              modified = true
              complete = false
            }
          }
          // FIT_CENTER: アスペクト維持
          if (view.scaleType != ImageView.ScaleType.FIT_CENTER) {
            // A scale-type change leaves this icon marked complete, but the modified flag still
            // makes the whole pass report not correct.
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            modified = true
          }
          // translationY: アイコンの縦位置を ICON_TRANSLATION_Y_DP に揃える
          if (view.translationY != iconTranslationYPx) {
            view.translationY = iconTranslationYPx
            modified = true
            complete = false
          }
          if (!complete) allCorrect = false
        }
        is TextView -> {
          val text = view.text
          // Blank text views are skipped, so they never affect the result.
          if (text.isNullOrBlank()) {
            return
          }
          val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
          if (lp != null && lp.topMargin != titleTopMargin) {
            lp.topMargin = titleTopMargin
            view.layoutParams = lp
            modified = true
            allCorrect = false
          }
          if (view.translationY != titleTranslationYPx) {
            view.translationY = titleTranslationYPx
            modified = true
            allCorrect = false
          }
        }
        is ViewGroup -> {
          // Image and text views match the earlier branches first, so only other containers are
          // recursed into.
          for (i in 0 until view.childCount) {
            walk(view.getChildAt(i))
          }
        }
      }
    }

    walk(root)
    // Any write requests a relayout and reports not correct, keeping the pre-draw listener armed;
    // the layout listener then reruns applyTune, which finds nothing to change, so this does not
    // loop.
    if (modified) {
      root.requestLayout()
      allCorrect = false
    }
    // A tree with no icons returns count 0 and not correct, which also keeps the pre-draw listener
    // active.
    return TuneResult(count, allCorrect && count > 0)
  }
}
