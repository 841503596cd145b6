/*
 * Makes the UGC recording screen draw edge to edge and keeps its controls clear of the system
 * bars. configureRecordWindow turns off fullscreen, makes the status and navigation bars
 * transparent, lets content draw behind them, and on newer devices lets it extend into the
 * short-edge cutout. applyToRecordView then installs an insets listener on the record view. The
 * listener pads the title bar by the top system-bar inset and pads several bottom panels by the
 * bottom inset. Values are rewritten only when they change, so repeated dispatches are harmless.
 */
package com.nordario.paipai

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.tencent.qcloud.ugckit.R
import com.tencent.qcloud.ugckit.UGCKitVideoRecord

/**
 * UGC 录制页边到边与系统安全区。
 */
object PaipaiUgcWindowInsets {

    /**
     * The title bar's height is this base plus the top inset, so its content height stays the same
     * whatever the status bar height is.
     */
    private const val TITLE_BAR_BASE_DP = 55f

    fun configureRecordWindow(activity: Activity) {
        val window = activity.window
        // With the fullscreen flag cleared, the status bar is visible again and is drawn
        // transparently over the content.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
    }

    fun applyToRecordView(activity: Activity, ugcRecord: UGCKitVideoRecord) {
        // For example, at density 3.0 this gives 165 px.
        val titleBarBasePx = (TITLE_BAR_BASE_DP * activity.resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(ugcRecord) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            applyTitleBarInset(ugcRecord, bars.top, titleBarBasePx)
            applyBottomInset(ugcRecord, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Setting the listener does not by itself cause a dispatch, so a reapply is requested
        // explicitly.
        scheduleInsetsApply(activity, ugcRecord)
    }

    /** 在下一帧及 32ms 后各请求一次重新派发 inset */
    fun scheduleInsetsApply(activity: Activity, ugcRecord: UGCKitVideoRecord) {
        val decor = activity.window.decorView
        decor.post { ViewCompat.requestApplyInsets(ugcRecord) }
        decor.postDelayed({ ViewCompat.requestApplyInsets(ugcRecord) }, 32)
    }

    private fun applyTitleBarInset(
        ugcRecord: UGCKitVideoRecord,
        topInset: Int,
        titleBarBasePx: Int,
    ) {
        // If the layout has no title bar, top handling is skipped entirely.
        val titleBar = ugcRecord.findViewById<View>(R.id.titleBar_layout) ?: return
        if (titleBar.paddingTop != topInset) {
            titleBar.setPadding(
                titleBar.paddingLeft,
                topInset,
                titleBar.paddingRight,
                titleBar.paddingBottom,
            )
        }
        val lp = titleBar.layoutParams ?: return
        // For example, 165 px base plus an 80 px status bar gives 245 px.
        val targetHeight = titleBarBasePx + topInset
        // Layout params are reassigned only on change, because reassigning them requests a new
        // layout on every dispatch.
        if (lp.height != targetHeight) {
            lp.height = targetHeight
            titleBar.layoutParams = lp
        }
    }

    private fun applyBottomInset(ugcRecord: UGCKitVideoRecord, bottomInset: Int) {
        bottomInsetViews(ugcRecord).forEach { view ->
            if (view.paddingBottom != bottomInset) {
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    bottomInset,
                )
            }
        }
    }

    private fun bottomInsetViews(ugcRecord: UGCKitVideoRecord): List<View> {
        val ids = listOf(
            R.id.record_bottom_layout,
            R.id.record_music_pannel,
            R.id.beauty_panel,
            R.id.sound_effect_pannel,
            R.id.tencent_effect_panel,
        )
        // Panels whose id is not in the current layout are dropped rather than failing.
        return ids.mapNotNull { id -> ugcRecord.findViewById<View>(id) }
    }
}
