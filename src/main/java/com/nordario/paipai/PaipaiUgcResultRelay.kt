/*
 * Holds one pair of caller callbacks and a weak reference to the current record activity.
 * deliverSuccess or deliverCancel runs the matching callback, then sets that activity's result and
 * finishes it.
 */
package com.nordario.paipai

import android.content.Intent
import java.lang.ref.WeakReference

/** 录制链路 Activity 与调用方之间的回调中转 */
object PaipaiUgcResultRelay {

    private var onSuccess: ((Intent) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    /**
     * The reference is weak, so the relay does not keep a destroyed activity in memory.
     */
    private var hostRef: WeakReference<PaipaiUgcRecordActivity>? = null

    fun setCallbacks(onSuccess: (Intent) -> Unit, onCancel: () -> Unit) {
        this.onSuccess = onSuccess
        this.onCancel = onCancel
    }

    fun attachHost(host: PaipaiUgcRecordActivity) {
        hostRef = WeakReference(host)
    }

    fun detachHost(host: PaipaiUgcRecordActivity) {
        // The identity check stops an older instance's onDestroy from clearing a newer host.
        if (hostRef?.get() == host) {
            hostRef = null
        }
    }

    fun clearCallbacks() {
        onSuccess = null
        onCancel = null
    }

    fun deliverSuccess(data: Intent) {
        val success = onSuccess
        // Both callbacks are cleared before the chosen one is invoked, so a registered pair fires
        // at most once; a repeated delivery finds null callbacks.
        clearCallbacks()
        success?.invoke(data)
        hostRef?.get()?.apply {
            setResult(android.app.Activity.RESULT_OK, data)
            finish()
        }
        hostRef = null
    }

    fun deliverCancel() {
        val cancel = onCancel
        clearCallbacks()
        cancel?.invoke()
        hostRef?.get()?.apply {
            setResult(android.app.Activity.RESULT_CANCELED)
            finish()
        }
        hostRef = null
    }
}
