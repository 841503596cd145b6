/*
 * A subclass of uCrop's crop activity that moves its toolbar below the status bar. After
 * onPostCreate and on every onResume, a posted task turns off translucent status and makes the
 * decor fit system windows. It then pads the toolbar by the status bar height and raises its
 * minimum height to that inset plus the action bar size. Both sizes are changed only when
 * currently smaller, so a repeated run leaves an already adjusted toolbar as it is.
 */
package com.nordario.media

import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.yalantis.ucrop.UCropActivity

/**
 * [UCropActivity] that insets the crop toolbar below the system status bar.
 */
class SafeUCropActivity : UCropActivity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        scheduleSafeAreaFix()
    }

    override fun onResume() {
        super.onResume()
        scheduleSafeAreaFix()
    }

    private fun scheduleSafeAreaFix() {
        // Run after the pending layout pass.
        window?.decorView?.post { applyToolbarSafeArea() }
    }

    private fun applyToolbarSafeArea() {
        val window = window ?: return
        @Suppress("DEPRECATION")
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        @Suppress("DEPRECATION")
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // When neither the insets nor the platform dimension give a height, the toolbar is left
        // untouched.
        val statusInset = resolveStatusBarHeight()
        if (statusInset <= 0) return

        // The toolbar is looked up by name in the app's package, where the build merges uCrop's
        // resources. An id of 0 means it was not found, and nothing is changed.
        val toolbarId = resources.getIdentifier("toolbar", "id", packageName)
        if (toolbarId == 0) return
        val toolbar = findViewById<Toolbar>(toolbarId)

        if (toolbar.paddingTop < statusInset) {
            toolbar.setPadding(
                toolbar.paddingLeft,
                statusInset,
                toolbar.paddingRight,
                toolbar.paddingBottom
            )
        }

        // For example, a 24 px inset with a 56 px action bar size gives a minimum height of 80 px,
        // so the added top padding does not shrink the toolbar's content area.
        val toolbarHeight = statusInset + resolveActionBarSize()
        if (toolbar.minimumHeight < toolbarHeight) {
            toolbar.minimumHeight = toolbarHeight
        }
    }

    private fun resolveStatusBarHeight(): Int {
        val decor = window?.decorView ?: return 0
        // Live window insets are preferred; when they are missing or zero, the platform's
        // status_bar_height dimension is used instead.
        val fromInsets = ViewCompat.getRootWindowInsets(decor)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())
            ?.top
            ?: 0
        if (fromInsets > 0) return fromInsets
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun resolveActionBarSize(): Int {
        val tv = TypedValue()
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        // Used when the theme does not resolve actionBarSize: 56 dp converted to pixels.
        return (56f * resources.displayMetrics.density).toInt()
    }
}
