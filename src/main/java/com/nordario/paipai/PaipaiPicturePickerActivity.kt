/*
 * Picture branch of the Paipai record flow. Once storage access is granted, the screen shows the
 * UGCKit picture picker. It turns the picked items into file paths and hands them to
 * PaipaiPictureJoinActivity, which builds a video from them. When the join returns OK with data,
 * that data is passed on unchanged as this screen's result and the screen closes. If permission is
 * denied, the screen closes at once.
 */
package com.nordario.paipai

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.nordario.R
import com.tencent.qcloud.ugckit.UGCKitPicturePicker
import com.tencent.qcloud.ugckit.module.picker.data.TCVideoFileInfo
import com.tencent.qcloud.ugckit.module.picker.view.IPickerLayout

/** 从相册选择图片，交给图片合成页生成视频，再把视频路径作为结果返回录制页。 */
class PaipaiPicturePickerActivity : FragmentActivity() {

    private lateinit var picturePicker: UGCKitPicturePicker

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, or Android throws; that is
        // why this comes first in onCreate.
        initWindowParam()
        // The UGCKit theme is applied before super.onCreate and setContentView, so the inflated
        // picker views resolve its attributes.
        setTheme(com.tencent.qcloud.ugckit.R.style.UGCKitPickerStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paipai_picture_picker)

        picturePicker = findViewById(R.id.paipai_picture_picker)
        picturePicker.titleBar.setOnBackClickListener { finish() }
        picturePicker.setOnPickerListener(object : IPickerLayout.OnPickerListener {
            override fun onPickedList(list: ArrayList<TCVideoFileInfo>) {
                val paths = PaipaiMediaPathUtils.resolvePicturePaths(this@PaipaiPicturePickerActivity, list)
                // Nothing readable picked: the picker stays open.
                if (paths.isEmpty()) {
                    Toast.makeText(this@PaipaiPicturePickerActivity, "请选择图片", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this@PaipaiPicturePickerActivity, PaipaiPictureJoinActivity::class.java)
                intent.putStringArrayListExtra("pic_list", paths)
                // The joined video comes back in onActivityResult under REQUEST_PICTURE_JOIN.
                startActivityForResult(intent, REQUEST_PICTURE_JOIN)
            }
        })

        // Without permission the list is not loaded here. onRequestPermissionsResult loads it once
        // the user grants access.
        if (PaipaiStoragePermission.hasPermission(this)) {
            picturePicker.loadPictureList()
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

    override fun onPause() {
        super.onPause()
        // Bitmap loading stops while the screen is hidden and restarts in onResume. The
        // isInitialized check keeps both lifecycle calls off the lateinit field until findViewById
        // has set it.
        if (::picturePicker.isInitialized) picturePicker.pauseRequestBitmap()
    }

    override fun onResume() {
        super.onResume()
        if (::picturePicker.isInitialized) picturePicker.resumeRequestBitmap()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is ignored; this screen sends only
        // PaipaiStoragePermission.REQUEST_CODE.
        if (requestCode == PaipaiStoragePermission.REQUEST_CODE) {
            if (PaipaiStoragePermission.isGranted(grantResults)) {
                // picturePicker was set in onCreate before the request went out, so it is
                // initialised by the time the answer arrives.
                picturePicker.loadPictureList()
            } else {
                Toast.makeText(this, "需要存储权限才能访问相册", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The joined video goes back to the record screen as this screen's result. A cancelled
        // join leaves the picker open for another choice.
        if (requestCode == REQUEST_PICTURE_JOIN && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    companion object {
        /**
         * This code differs from PaipaiStoragePermission.REQUEST_CODE (8449). That code comes back
         * through onRequestPermissionsResult, while this one comes back through onActivityResult.
         */
        private const val REQUEST_PICTURE_JOIN = 8450
    }
}
