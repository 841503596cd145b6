/*
 * Rearranges the activity's view tree so the chosen player fills the picture-in-picture window,
 * and puts it back afterwards. isolateForPip picks the player with findBestPlayer, makes it and
 * its ancestors visible, unclipped and MATCH_PARENT, hides the other branches and paints the decor
 * view black. Each change is recorded in the saved lists and backgroundSaved through weak
 * references, and restore replays and clears them. This state lives in the object, so isolate and
 * restore work as a pair, and isolate calls restore first so that a second isolation does not
 * stack on the first.
 */
package com.nordario.media

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.R
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * PiP isolation: displays only the player, expanded to the PiP window, and hides everything else.
 * Works with both WebView and native players.
 */
object RNVideoPipUiIsolator {

    /**
     * Compared with the string under React Native's view_tag_native_id tag, so a view given this
     * nativeID becomes a tagged player candidate.
     */
    const val NATIVE_ID_PIP_PLAYER = "rn_video_pip_player"

    /**
     * Saved entries hold weak references; views collected in the meantime are skipped on restore.
     */
    private data class VisState(val view: WeakReference<View>, val visibility: Int)
    private data class LpState(val view: WeakReference<View>, val width: Int, val height: Int)

    private val visSaved = ArrayList<VisState>()
    private val lpSaved = ArrayList<LpState>()
    private val clipSaved = ArrayList<Triple<WeakReference<ViewGroup>, Boolean, Boolean>>()
    private var backgroundSaved: Pair<WeakReference<View>, Drawable?>? = null
    /**
     * Set after isolation; restore uses it, together with the saved lists, to decide whether there
     * is anything to undo.
     */
    private var active = false

    /**
     * Isolates the player for PiP: hides everything except the best player and its parents,
     * which are kept visible with MATCH_PARENT sizing.
     */
    fun isolateForPip(activity: Activity) {
        // Undoes any earlier isolation first, so the saved values describe the tree as it was
        // before PiP and not an already isolated one.
        restore()
        val rootDv = activity.window?.decorView as? ViewGroup ?: return
        // With no player found, nothing is changed and active stays false.
        val player = findBestPlayer(rootDv) ?: return

        try {
            // A new drawable leaves the window's own background untouched for restore.
            backgroundSaved = WeakReference<View>(rootDv) to rootDv.background
            rootDv.background = ColorDrawable(Color.BLACK)
        } catch (_: Exception) {}

        // The keep set is the player plus every ancestor up to the decor view; hideNonKeep
        // descends only through these views.
        val keep = HashSet<View>()
        var cur: View? = player
        while (cur != null) {
            keep.add(cur)
            cur = cur.parent as? View
        }

        hideNonKeep(rootDv, keep)
        expandChain(player, rootDv)

        active = true
    }

    /** Restores visibility, layout sizes, clipping and the window background. */
    fun restore() {
        if (!active && visSaved.isEmpty() && lpSaved.isEmpty()) return

        // Restores visibility, then layout sizes, clipping and background, skipping entries whose
        // view has been collected.
        for (state in visSaved) {
            val v = state.view.get() ?: continue
            try {
                v.visibility = state.visibility
            } catch (_: Exception) {}
        }
        visSaved.clear()

        for (state in lpSaved) {
            val v = state.view.get() ?: continue
            try {
                // The continue inside the try skips this entry, so a view without layout params
                // keeps its current size.
                val lp = v.layoutParams ?: continue
                lp.width = state.width
                lp.height = state.height
                v.layoutParams = lp
            } catch (_: Exception) {}
        }
        lpSaved.clear()
        clipSaved.forEach { (ref, children, padding) -> ref.get()?.run { clipChildren = children; clipToPadding = padding } }
        clipSaved.clear()
        backgroundSaved?.let { (ref, background) -> ref.get()?.background = background }
        backgroundSaved = null
        active = false
    }

    fun isActive(): Boolean = active

    /**
     * Finds the largest native player, else the largest view tagged with [NATIVE_ID_PIP_PLAYER],
     * else the best-scoring plain WebView.
     */
    fun findBestPlayer(root: View): View? {
        // The tiers are strict: any native player of at least 40x40 beats any tagged view, and any
        // tagged view of at least 60x60 beats every plain WebView, whatever their sizes.
        val native = ArrayList<View>()
        val webTagged = ArrayList<View>()
        val webPlain = ArrayList<View>()
        walk(root) { v ->
            when (v) {
                is RNNewsAvPlayerView -> {
                    if (v.width >= 40 && v.height >= 40) native.add(v)
                }
                is WebView -> {
                    if (v.width >= 60 && v.height >= 60) {
                        if (isPipNativeId(v)) webTagged.add(v) else webPlain.add(v)
                    }
                }
                else -> {
                    if (isPipNativeId(v) && v.width >= 60 && v.height >= 60) {
                        webTagged.add(v)
                    }
                }
            }
        }
        native.maxWithOrNull(compareBy { area(it) })?.let { return it }
        webTagged.maxWithOrNull(compareBy { area(it) })?.let { return it }
        // The comparator is reversed, so maxWithOrNull returns the lowest score; a shown 1280x720
        // WebView scores 0 and beats a shown 1080x1920 one, which scores about 12.2 for ratio plus
        // 8 for size.
        webPlain.maxWithOrNull { a, b -> scoreWebViewCandidate(b as WebView).compareTo(scoreWebViewCandidate(a as WebView)) }
            ?.let { return it }
        return null
    }

    private fun isPipNativeId(v: View): Boolean {
        // Views without a String tag under that key never count as tagged.
        val tag = v.getTag(R.id.view_tag_native_id) as? String ?: return false
        return tag == NATIVE_ID_PIP_PLAYER
    }

    /**
     * Long keeps the product of width and height from overflowing Int.
     */
    private fun area(v: View): Long = v.width.toLong() * v.height.toLong()

    /**
     * Lower is better: favors 16:9 frames of moderate size that are shown on screen.
     */
    private fun scoreWebViewCandidate(wv: WebView): Double {
        val w = wv.width.toDouble().coerceAtLeast(1.0)
        val h = wv.height.toDouble().coerceAtLeast(1.0)
        val ratio = w / h
        val ideal = 16.0 / 9.0
        val ratioFit = abs(ratio - ideal)
        val areaPx = w * h
        val huge = areaPx > 1_200_000.0
        val tinyTile = areaPx < 20_000.0
        val hiddenPenalty = if (!wv.isShown) 4.0 else 0.0
        var score = 0.0
        // Aspect mismatch costs 10 per unit of ratio difference, so a 4:3 frame (about 0.44 off)
        // adds about 4.4, close to the 4 added for not being shown.
        score += ratioFit * 10.0
        if (huge) score += 8.0
        if (tinyTile) score += 6.0
        score += hiddenPenalty
        return score
    }

    private fun hideNonKeep(group: ViewGroup, keep: Set<View>) {
        for (i in 0 until group.childCount) {
            val ch = group.getChildAt(i) ?: continue
            // Kept views are forced visible and recursed into; other children are set INVISIBLE
            // and not visited, so their whole subtree disappears with them.
            if (keep.contains(ch)) {
                if (ch.visibility != View.VISIBLE) {
                    visSaved.add(VisState(WeakReference(ch), ch.visibility))
                    ch.visibility = View.VISIBLE
                }
                if (ch is ViewGroup) {
                    try {
                        // Ancestors stop clipping, so the expanded player is not cut to their old
                        // bounds. Restore turns their clipping back.
                        clipSaved.add(Triple(WeakReference(ch), ch.clipChildren, ch.clipToPadding))
                        ch.clipChildren = false
                        ch.clipToPadding = false
                    } catch (_: Exception) {}
                    hideNonKeep(ch, keep)
                }
            } else {
                // INVISIBLE rather than GONE keeps the hidden views' space in layout; the old
                // visibility is saved once, before the change.
                if (ch.visibility != View.INVISIBLE) {
                    visSaved.add(VisState(WeakReference(ch), ch.visibility))
                    ch.visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun expandChain(start: View, root: View) {
        var cur: View? = start
        // Stops before the root, so the decor view's own params are not changed; each view's old
        // size is recorded before it is switched to MATCH_PARENT.
        while (cur != null && cur !== root) {
            val lp = cur.layoutParams
            if (lp != null) {
                lpSaved.add(LpState(WeakReference(cur), lp.width, lp.height))
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                // Reassigning the params makes the view request a new layout with the changed
                // size.
                cur.layoutParams = lp
            }
            cur.visibility = View.VISIBLE
            cur = cur.parent as? View
        }
        try {
            // One layout and redraw from the root applies all of the visibility, clipping and size
            // changes together.
            root.requestLayout()
            root.invalidate()
        } catch (_: Exception) {}
    }

    private fun walk(v: View, f: (View) -> Unit) {
        f(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                v.getChildAt(i)?.let { walk(it, f) }
            }
        }
    }
}
