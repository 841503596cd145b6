/*
 * Hosts the UGCKit record view. It sets duration limits from the launching Intent, asks for camera
 * and microphone permission, and starts or stops the camera preview as the activity starts and
 * stops. A finished recording or a picked album video goes to the cut screen through
 * PaipaiUgcFlow. A title-bar back press, a cancelled or failed recording, or denied permission
 * goes to PaipaiUgcResultRelay instead. The relay is given this activity on create and released on
 * destroy, so it can set the result and finish the activity.
 */
package com.nordario.paipai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.nordario.R
import com.tencent.qcloud.ugckit.UGCKitVideoRecord
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.effect.bgm.TCMusicActivity
import com.tencent.qcloud.ugckit.module.record.MusicInfo
import com.tencent.qcloud.ugckit.module.record.UGCKitRecordConfig
import com.tencent.qcloud.ugckit.module.record.interfaces.IVideoRecordKit

/**
 * 使用腾讯云 [UGCKitVideoRecord] 录制视频，录制完成后进入裁剪页。
 */
class PaipaiUgcRecordActivity : FragmentActivity() {

    private lateinit var ugcRecord: UGCKitVideoRecord
    private var previewActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features and the theme are set before super.onCreate and setContentView, because
        // requestWindowFeature must be called before any content is added.
        initWindowParam()
        setTheme(com.tencent.qcloud.ugckit.R.style.UGCKitRecordStyle)
        super.onCreate(savedInstanceState)
        UgcLicenseHelper.ensureLicense(this)
        dumpLicenceDiagnostics()
        setContentView(R.layout.activity_paipai_ugc_record)
        // Registers this instance with the relay, so a later deliverCancel or deliverSuccess can
        // set this activity's result and finish it.
        PaipaiUgcResultRelay.attachHost(this)
        ugcRecord = findViewById<UGCKitVideoRecord>(R.id.paipai_video_record_layout)
        applyRecordConfig()
        PaipaiUgcWindowInsets.configureRecordWindow(this)
        PaipaiUgcWindowInsets.applyToRecordView(this, ugcRecord)

        ugcRecord.titleBar.setOnBackClickListener { finishWithCancel() }
        ugcRecord.setOnRecordListener(object : IVideoRecordKit.OnRecordListener {
            override fun onRecordCanceled() {
                finishWithCancel()
            }

            override fun onRecordCompleted(result: UGCKitResult) {
                // Only errorCode 0 with a non-blank path moves on to cutting; any other outcome
                // cancels the whole flow.
                if (result.errorCode == 0 && !result.outputPath.isNullOrBlank()) {
                    PaipaiUgcFlow.startCutActivity(this@PaipaiUgcRecordActivity, result.outputPath!!)
                } else {
                    finishWithCancel()
                }
            }
        })
        ugcRecord.setOnMusicChooseListener(object : IVideoRecordKit.OnMusicChooseListener {
            override fun onChooseMusic(position: Int) {
                val intent = Intent(this@PaipaiUgcRecordActivity, TCMusicActivity::class.java)
                intent.putExtra("bgm_position", position)
                // Request code 1 is matched in onActivityResult to read the chosen background
                // music.
                startActivityForResult(intent, 1)
            }
        })
        // A type of 1 opens the video picker and any other value opens the picture picker; both
        // report back under REQUEST_PICK_ALBUM.
        ugcRecord.recordBottomLayout.setOnVideoPicListener { type ->
            val intent = if (type == 1) {
                Intent(this, PaipaiVideoPickerActivity::class.java)
            } else {
                Intent(this, PaipaiPicturePickerActivity::class.java)
            }
            startActivityForResult(intent, REQUEST_PICK_ALBUM)
        }

        // When permission is already granted, onStart starts the preview; otherwise the permission
        // callback starts it.
        if (!hasCameraPermission()) {
            requestCameraPermission()
        }
    }

    private fun applyRecordConfig() {
        // The config is a shared singleton, so the values written here persist on that instance
        // beyond this activity.
        val config = UGCKitRecordConfig.getInstance()
        config.mIsNeedEdit = true
        // Seconds from the Intent are clamped, then multiplied into milliseconds. The default 60
        // gives 60000, 500 clamps to 300 and gives 300000, and 1 clamps to 3 and gives 3000.
        config.mMaxDuration = intent.getIntExtra(EXTRA_MAX_DURATION, 60).coerceIn(3, 300) * 1000
        // The minimum follows the same pattern: the default 3 gives 3000, and 0 clamps to 1 and
        // gives 1000.
        config.mMinDuration = intent.getIntExtra(EXTRA_MIN_DURATION, 3).coerceIn(1, 60) * 1000
        ugcRecord.setConfig(config)
        ugcRecord.setEditVideoFlag(true)
    }

    private fun initWindowParam() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            REQUEST_CAMERA,
        )
    }

    private fun startPreviewIfNeeded() {
        // previewActive keeps start and stop paired, so each runs once per cycle even if onStart
        // and the permission callback both call this.
        if (previewActive || !hasCameraPermission()) return
        if (!::ugcRecord.isInitialized) return
        previewActive = true
        ugcRecord.start()
    }

    private fun stopPreview() {
        if (!previewActive) return
        if (!::ugcRecord.isInitialized) return
        previewActive = false
        ugcRecord.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            // The start is posted to the decor view, so it runs on a later main-thread message
            // instead of inside the permission callback.
            window.decorView.post { startPreviewIfNeeded() }
        } else if (requestCode == REQUEST_CAMERA) {
            // Any other result for the camera request, including an empty grant array, cancels the
            // flow.
            finishWithCancel()
        }
    }

    override fun onStart() {
        super.onStart()
        startPreviewIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        if (::ugcRecord.isInitialized) {
            // Insets are scheduled again on every resume once the record view is bound.
            PaipaiUgcWindowInsets.scheduleInsetsApply(this, ugcRecord)
        }
    }

    override fun onStop() {
        // The preview is stopped before super.onStop, which clears previewActive so the next
        // onStart can restart it.
        stopPreview()
        super.onStop()
    }

    override fun onDestroy() {
        // detachHost clears the relay only if it still points at this instance, so a newer
        // activity's registration survives.
        PaipaiUgcResultRelay.detachHost(this)
        if (::ugcRecord.isInitialized) {
            ugcRecord.release()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ugcRecord.screenOrientationChange()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the record view first, so it can handle its own requests.
        ugcRecord.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_ALBUM) {
            if (resultCode == RESULT_OK && data != null) {
                val path = data.getStringExtra(RESULT_VIDEO_PATH)
                if (!path.isNullOrBlank()) {
                    PaipaiUgcFlow.startCutActivity(this, path)
                }
            }
            // Album results return here and never reach the music branch; a cancel or a blank path
            // leaves the user on the record screen.
            return
        }
        if (requestCode == 1 && data != null) {
            val musicInfo = MusicInfo()
            musicInfo.path = data.getStringExtra("bgm_path")
            musicInfo.name = data.getStringExtra("bgm_name")
            // A missing bgm_position becomes -1.
            musicInfo.position = data.getIntExtra("bgm_position", -1)
            ugcRecord.setRecordMusicInfo(musicInfo)
        }
    }

    override fun onBackPressed() {
        // Back handling is delegated to the record view, and super is not called, so the activity
        // does not finish here.
        ugcRecord.backPressed()
    }

    private fun finishWithCancel() {
        // This method does not call finish directly; the relay finishes the host only if one is
        // still attached.
        PaipaiUgcResultRelay.deliverCancel()
    }

    /** 分阶段打印 licence 诊断信息 */
    private fun dumpLicenceDiagnostics() {
        logLicence("onCreate")
        // A second snapshot is logged 3000 ms later, so the licence state can be compared after
        // start-up.
        window.decorView.postDelayed({ logLicence("delayed-3s") }, 3000L)
    }

    private fun logLicence(stage: String) {
        // runCatching turns any exception into the logged text, so diagnostics cannot crash
        // onCreate.
        val diag = runCatching { UgcLicenseHelper.licenceDiagnostics(this) }
            .getOrElse { "diagnostics threw: ${it.message}" }
        Log.i("PaipaiLicence", "[$stage]\n$diag")
    }

    companion object {
        const val EXTRA_MAX_DURATION = "maxDuration"
        const val EXTRA_MIN_DURATION = "minDuration"
        const val EXTRA_WHITEN_LEVEL = "whitenLevel"
        const val EXTRA_BEAUTY_LEVEL = "beautyLevel"
        const val EXTRA_CHALLENGE_ID = "challengeId"

        const val RESULT_VIDEO_PATH = "videoPath"
        const val RESULT_THUMB_PATH = "thumbPath"
        const val RESULT_DURATION = "duration"

        private const val REQUEST_CAMERA = 8448
        private const val REQUEST_PICK_ALBUM = 8451
    }
}
