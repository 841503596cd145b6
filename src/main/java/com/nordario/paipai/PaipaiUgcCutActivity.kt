/*
 * Cut screen of the Paipai flow. It reads a video path from the key_video_editer_path extra and
 * plays it in UGCKitVideoCut. A successful cut is sent through PaipaiUgcResultRelay, not through
 * setResult. The cut listener and playback are bound in onResume and dropped in onPause, and the
 * cutter is released in onDestroy.
 */
package com.nordario.paipai

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.nordario.R
import com.tencent.qcloud.ugckit.UGCKitVideoCut
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.cut.IVideoCutKit

/** 裁剪录制或选取的视频（基于 UGCKitVideoCut），结果经 PaipaiUgcResultRelay 交回调用方。 */
class PaipaiUgcCutActivity : FragmentActivity() {

    private lateinit var videoCut: UGCKitVideoCut

    override fun onCreate(savedInstanceState: Bundle?) {
        initWindowParam()
        setTheme(com.tencent.qcloud.ugckit.R.style.UGCKitCutStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paipai_ugc_cut)
        // This is set before the path check, so the isInitialized guards in onPause and onDestroy
        // hold even when the screen finishes straight away.
        videoCut = findViewById(R.id.paipai_video_cut)

        // Without a path there is nothing to cut: back to the record screen.
        val videoPath = intent.getStringExtra("key_video_editer_path")
        if (videoPath.isNullOrBlank()) {
            finish()
            return
        }
        videoCut.setVideoPath(videoPath)
    }

    private fun initWindowParam() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on each resume and cleared in onPause. A cut that completes
        // while the screen is in the background therefore calls nothing here.
        videoCut.setOnCutListener(object : IVideoCutKit.OnCutListener {
            override fun onCutterCompleted(result: UGCKitResult) {
                // The relay settles startRecording and finishes the record screen; a failed cut
                // keeps this screen open.
                if (result.errorCode == 0 && !result.outputPath.isNullOrBlank()) {
                    // Success needs both errorCode 0 and a non-blank outputPath. For example, code
                    // 0 with an empty path still counts as a failure and only shows the toast.
                    PaipaiUgcResultRelay.deliverSuccess(PaipaiUgcFlow.buildEditResultIntent(result))
                    finish()
                } else {
                    Toast.makeText(this@PaipaiUgcCutActivity, "视频裁剪失败", Toast.LENGTH_SHORT).show()
                }
            }

            // Cancel returns to the record screen.
            override fun onCutterCanceled() {
                finish()
            }
        })
        videoCut.startPlay()
    }

    override fun onPause() {
        super.onPause()
        if (::videoCut.isInitialized) {
            videoCut.stopPlay()
            videoCut.setOnCutListener(null)
        }
    }

    override fun onDestroy() {
        if (::videoCut.isInitialized) {
            videoCut.release()
        }
        super.onDestroy()
    }
}
