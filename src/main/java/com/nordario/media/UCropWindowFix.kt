/*
 * Forces a fixed window appearance on two activities, matched by exact class name. install
 * registers lifecycle callbacks once on the Application. At pre-create, create, post-create and
 * resume they reapply window flags and bar colors. At post-create and resume they also queue
 * toolbar padding and minimum-height adjustments on the decor view, because those need the status
 * bar height, read from root window insets when available and otherwise from the platform
 * dimension resource. Nothing is stored between calls; all inputs are constants or read from the
 * activity.
 */
package com.nordario.media

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * uCrop 画面のウィンドウ設定を補正する。
 *
 * Activity 生成直後・各状態復帰イベントで trigger し、
 *   - FLAG_TRANSLUCENT_STATUS を除去
 *   - ステータスバーをツールバー同色にする
 *   - ナビゲーションバーを黒・コントラスト強制ありにする
 *   - decorFitsSystemWindows = true にする
 *   - toolbar に status bar 分の上余白と最小高さを与える
 */
object UCropWindowFix {

    // 補正対象の Activity（class name で判定）
    private val UCROP_ACTIVITIES = setOf(
        "com.yalantis.ucrop.UCropActivity",
        "com.nordario.media.SafeUCropActivity",
    )
    /**
     * Used only for the status bar color; this code never sets the toolbar's own color.
     */
    private const val TOOLBAR_COLOR = "#424242"

    /**
     * Application で1回呼ぶ。
     */
    fun install(app: Application) {
        // Every activity passes through these callbacks and each handler filters by class name, so
        // other activities are untouched. Calling install again registers another set, and each
        // step then runs once more per event.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // The platform calls this only on API 29 and later, before the activity's own
            // onCreate, so there the flags are set before the layout is inflated.
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                applyIfNeeded(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                applyIfNeeded(activity)
            }

            // Post-create is the first point where the content view exists, so the toolbar work
            // starts here; resume repeats both steps for an activity that returns.
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                applyIfNeeded(activity)
                scheduleInsetsFix(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                applyIfNeeded(activity)
                scheduleInsetsFix(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * uCrop の toolbar に actionBarSize + statusBarHeight を反映する処理を
     * layout 後に数回予約する。
     */
    private fun scheduleInsetsFix(activity: Activity) {
        if (!isUcropActivity(activity)) return
        val decorView = activity.window.decorView
        // layout 完了直後と少し遅れたタイミングで反復して当てる
        decorView.post { applyInsetsFix(activity) }
        // Repeating is stable because applyInsetsFix only grows padding and height; if insets
        // arrive only by the 32 ms pass, earlier passes used the resource value and later ones
        // change nothing unless the new value is larger.
        decorView.postDelayed({ applyInsetsFix(activity) }, 32)
        decorView.postDelayed({ applyInsetsFix(activity) }, 128)
    }

    /**
     * Every step assigns a value instead of toggling one, so several runs per lifecycle give the
     * same window state.
     */
    private fun applyIfNeeded(activity: Activity) {
        if (!isUcropActivity(activity)) return
        val window = activity.window

        // 1) windowTranslucentStatus を上書き
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // 2) decorFitsSystemWindows=true リセット
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // 3) ステータスバー: ツールバー同色
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.parseColor(TOOLBAR_COLOR)

        // 4) ナビゲーションバー: 黒
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.BLACK

        // 5) API 29+ ではコントラスト強制を有効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            window.isNavigationBarContrastEnforced = true
        }

        // 6) API 30+ では Window にも decorFits を明示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Window.setDecorFitsSystemWindows exists only from API 30, hence the version check;
            // the WindowCompat call above also runs on older levels.
            window.setDecorFitsSystemWindows(true)
        }
    }

    /** uCrop の toolbar に status bar 分の上余白と status bar + action bar 分の最小高さを与える */
    private fun applyInsetsFix(activity: Activity) {
        // Zero means neither insets nor the resource gave a height, and then the toolbar is left
        // as it is.
        val sbH = resolveStatusBarHeight(activity)
        if (sbH <= 0) return
        // The toolbar id is looked up by name in the app's package, where the build merges uCrop's
        // resources. It is 0 when that resource does not exist, and then nothing is found.
        val toolbarId = activity.resources.getIdentifier("toolbar", "id", activity.packageName)
        val toolbar: Toolbar? = if (toolbarId != 0) activity.findViewById(toolbarId) else null
        toolbar ?: return
        // Padding only grows: with a 24 px status bar, a toolbar already padded by 24 px or more
        // keeps its value, so repeated passes never stack padding.
        if (toolbar.paddingTop < sbH) {
            toolbar.setPadding(toolbar.paddingLeft, sbH, toolbar.paddingRight, toolbar.paddingBottom)
        }
        // Example: a 24 px status bar and a 56 dp action bar at density 2.0 give 24 + 112 = 136
        // px.
        val minH = sbH + resolveActionBarSize(activity)
        if (toolbar.minimumHeight < minH) toolbar.minimumHeight = minH
    }

    private fun resolveStatusBarHeight(activity: Activity): Int {
        val decor = activity.window.decorView
        val fromInsets = ViewCompat.getRootWindowInsets(decor)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())
            ?.top
            ?: 0
        // Root insets are null while the decor view is not attached; the platform dimension
        // resource covers that case.
        if (fromInsets > 0) return fromInsets
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    private fun resolveActionBarSize(activity: Activity): Int {
        val tv = TypedValue()
        // The attribute is resolved against the activity's theme; if the theme lacks it, 56 dp is
        // used, truncated to whole pixels, e.g. 56 × 2.625 = 147.
        return if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, activity.resources.displayMetrics)
        } else {
            (56f * activity.resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Exact class-name match, so subclasses of these activities are not corrected.
     */
    private fun isUcropActivity(activity: Activity): Boolean =
        activity.javaClass.name in UCROP_ACTIVITIES
}
