/*
 * Hosts the UGCKit picture-join view, which turns the image paths from the pic_list extra into a
 * video. The join listener is attached in onResume and removed in onPause, so results are handled
 * only while the screen is in the foreground. A successful join returns RESULT_OK with an Intent
 * from PaipaiMediaPathUtils and closes the screen.
 */
package com.nordario.paipai

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.tencent.qcloud.ugckit.UGCKitPictureJoin
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.picturetransition.IPictureJoinKit

/**
 * 图片合成视频（基于 UGCKitPictureJoin）
 */
class PaipaiPictureJoinActivity : FragmentActivity() {

    private lateinit var pictureJoin: UGCKitPictureJoin

    /**
     * The window feature and theme are set before super.onCreate and setContentView, since a
     * window feature must be requested before content is added. An absent or empty pic_list closes
     * the screen at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initWindowParam()
        setTheme(com.tencent.qcloud.ugckit.R.style.UGCKitPictureTransitionStyle)
        super.onCreate(savedInstanceState)
        setContentView(com.nordario.R.layout.activity_paipai_picture_join)
        pictureJoin = findViewById(com.nordario.R.id.paipai_picture_join)

        val picList = intent.getStringArrayListExtra("pic_list")
        if (picList.isNullOrEmpty()) {
            finish()
            return
        }
        pictureJoin.setInputPictureList(picList)
        pictureJoin.titleBar.setOnBackClickListener {
            pictureJoin.pausePlay()
            finish()
        }
    }

    private fun initWindowParam() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        pictureJoin.setOnPictureJoinListener(object : IPictureJoinKit.OnPictureJoinListener {
            override fun onPictureJoinCompleted(result: UGCKitResult) {
                // Failure is either a non-zero errorCode or a blank output path; in that case the
                // screen stays open and only a toast is shown.
                if (result.errorCode == 0 && !result.outputPath.isNullOrBlank()) {
                    setResult(
                        Activity.RESULT_OK,
                        PaipaiMediaPathUtils.buildVideoResultIntent(result.outputPath!!, result.coverPath),
                    )
                    finish()
                } else {
                    Toast.makeText(this@PaipaiPictureJoinActivity, "图片合成视频失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onPictureJoinCanceled() {}
        })
        pictureJoin.resumePlay()
    }

    override fun onPause() {
        super.onPause()
        // The isInitialized guards skip the view calls if onCreate never reached the findViewById
        // assignment.
        if (::pictureJoin.isInitialized) {
            pictureJoin.pausePlay()
            pictureJoin.setOnPictureJoinListener(null)
        }
    }

    override fun onDestroy() {
        if (::pictureJoin.isInitialized) {
            pictureJoin.release()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        pictureJoin.pausePlay()
        super.onBackPressed()
    }
}
