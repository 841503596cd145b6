/*
 * Hands a recorded clip to the cut screen and packs the editor's output into a result Intent. The
 * video and cover paths are each stored under two keys, so a reader using either the record
 * activity's result constants or the editor-style keys finds them. The duration is read from the
 * editor singleton and converted from milliseconds to whole seconds.
 */
package com.nordario.paipai

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.effect.VideoEditerSDK

/**
 * UGCKit 录制完成后跳转裁剪页，以及编辑结果 Intent 的封装
 */
object PaipaiUgcFlow {

    fun startCutActivity(host: FragmentActivity, videoPath: String) {
        host.startActivity(Intent(host, PaipaiUgcCutActivity::class.java).apply {
            putExtra("key_video_editer_path", videoPath)
        })
    }

    fun buildEditResultIntent(result: UGCKitResult): Intent {
        // If reading the duration from the editor singleton throws, it falls back to 0, and the
        // duration extra becomes 0.
        val videoPlayDurationMs = try {
            VideoEditerSDK.getInstance().videoPlayDuration
        } catch (_: Throwable) {
            0L
        }
        // A null output path becomes an empty string, so both path extras are always present.
        val videoPath = result.outputPath ?: ""
        val coverPath = result.coverPath
        return Intent().apply {
            putExtra(PaipaiUgcRecordActivity.RESULT_VIDEO_PATH, videoPath)
            putExtra("key_video_editer_path", videoPath)
            // The cover extras are added only when a cover exists, so readers must handle their
            // absence.
            if (coverPath != null) {
                putExtra(PaipaiUgcRecordActivity.RESULT_THUMB_PATH, coverPath)
                putExtra("coverpath", coverPath)
            }
            // Integer division truncates, so 12,999 ms becomes 12 seconds, and coerceAtLeast turns
            // a negative reading into 0.
            putExtra(
                PaipaiUgcRecordActivity.RESULT_DURATION,
                (videoPlayDurationMs / 1000L).toInt().coerceAtLeast(0),
            )
        }
    }
}
