/*
 * Shows the UGCKit video picker full screen and returns exactly one chosen video's file path to
 * the caller. The video list loads only once storage permission is held, either at once or after
 * the permission result arrives. A denial closes the screen. A pick is accepted only if it
 * contains a single video whose path resolves. That path is then set as a RESULT_OK intent before
 * finishing. Thumbnail requests pause and resume with the activity lifecycle.
 */
package com.nordario.paipai

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.nordario.R
import com.tencent.qcloud.ugckit.UGCKitVideoPicker
import com.tencent.qcloud.ugckit.module.picker.data.TCVideoFileInfo
import com.tencent.qcloud.ugckit.module.picker.view.IPickerLayout

/** 从相册选择单个视频，并以结果返回其路径。 */
class PaipaiVideoPickerActivity : FragmentActivity() {

    private lateinit var videoPicker: UGCKitVideoPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set. The theme must be set before
        // super.onCreate so the picker style applies.
        initWindowParam()
        setTheme(com.tencent.qcloud.ugckit.R.style.UGCKitPickerStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paipai_video_picker)

        videoPicker = findViewById(R.id.paipai_video_picker)
        videoPicker.titleBar.setOnBackClickListener { finish() }
        videoPicker.setOnPickerListener(object : IPickerLayout.OnPickerListener {
            override fun onPickedList(list: ArrayList<TCVideoFileInfo>) {
                // An empty pick is ignored. A multi-video pick shows a toast and leaves the picker
                // open so the user can choose again.
                if (list.isEmpty()) return
                if (list.size > 1) {
                    Toast.makeText(this@PaipaiVideoPickerActivity, "请选择一个视频", Toast.LENGTH_SHORT).show()
                    return
                }
                val path = PaipaiMediaPathUtils.resolveVideoPath(this@PaipaiVideoPickerActivity, list[0])
                // An unreadable path also keeps the picker open instead of returning an empty
                // result.
                if (path.isNullOrBlank()) {
                    Toast.makeText(this@PaipaiVideoPickerActivity, "无法读取视频文件", Toast.LENGTH_SHORT).show()
                    return
                }
                setResult(RESULT_OK, PaipaiMediaPathUtils.buildVideoResultIntent(path))
                finish()
            }
        })

        // The list is never loaded without permission; loading waits for
        // onRequestPermissionsResult.
        if (PaipaiStoragePermission.hasPermission(this)) {
            onStorageGranted()
        } else {
            PaipaiStoragePermission.request(this)
        }
    }

    private fun initWindowParam() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
    }

    private fun onStorageGranted() {
        videoPicker.loadVideoList()
    }

    override fun onPause() {
        super.onPause()
        // The guard avoids touching the picker if it has not been assigned yet.
        if (::videoPicker.isInitialized) videoPicker.pauseRequestBitmap()
    }

    override fun onResume() {
        super.onResume()
        if (::videoPicker.isInitialized) videoPicker.resumeRequestBitmap()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored here.
        if (requestCode == PaipaiStoragePermission.REQUEST_CODE) {
            if (PaipaiStoragePermission.isGranted(grantResults)) {
                onStorageGranted()
            } else {
                Toast.makeText(this, "需要存储权限才能访问相册", Toast.LENGTH_SHORT).show()
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish()
            }
        }
    }
}
