// Stand-in for UGCKit's record view (the kit is not served here): camera preview (a plain
// stand-in), title bar, music panel and the bottom bar with record, music and album buttons.
// Recording needs the SDK's licence, so the record button ends with the licence error.
package com.tencent.qcloud.ugckit

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.ugckit.basic.LicensedFeature
import com.tencent.qcloud.ugckit.component.TitleBarLayout
import com.tencent.qcloud.ugckit.module.record.MusicInfo
import com.tencent.qcloud.ugckit.module.record.RecordBottomLayout
import com.tencent.qcloud.ugckit.module.record.UGCKitRecordConfig
import com.tencent.qcloud.ugckit.module.record.interfaces.IVideoRecordKit

class UGCKitVideoRecord(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
  val titleBar = TitleBarLayout(context)
  val recordBottomLayout = RecordBottomLayout(context)
  private val preview = View(context).apply { setBackgroundColor(Color.DKGRAY); visibility = View.INVISIBLE }
  private val musicPanel =
      TextView(context).apply {
        id = R.id.record_music_pannel
        setTextColor(Color.WHITE)
        visibility = View.GONE
      }

  var recordListener: IVideoRecordKit.OnRecordListener? = null
    private set
  private var musicChooseListener: IVideoRecordKit.OnMusicChooseListener? = null
  private var musicInfo: MusicInfo? = null
  private var config: UGCKitRecordConfig? = null
  private var editVideo = false

  /** Whether the camera preview runs. */
  var isPreviewing = false
    private set

  init {
    addView(preview)
    addView(titleBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    addView(
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          addView(musicPanel)
          addView(recordBottomLayout)
        },
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    recordBottomLayout.musicButton.setOnClickListener {
      musicChooseListener?.onChooseMusic(musicInfo?.position ?: -1)
    }
    recordBottomLayout.recordButton.setOnClickListener {
      if (isPreviewing) recordListener?.onRecordCompleted(LicensedFeature.end("record"))
    }
  }

  fun setConfig(config: UGCKitRecordConfig) {
    this.config = config
  }

  fun setEditVideoFlag(enabled: Boolean) {
    editVideo = enabled
  }

  fun setOnRecordListener(listener: IVideoRecordKit.OnRecordListener?) {
    recordListener = listener
  }

  fun setOnMusicChooseListener(listener: IVideoRecordKit.OnMusicChooseListener?) {
    musicChooseListener = listener
  }

  fun setRecordMusicInfo(info: MusicInfo) {
    musicInfo = info
    musicPanel.text = info.name ?: info.path
    musicPanel.visibility = View.VISIBLE
  }

  /** Starts the camera preview. */
  fun start() {
    isPreviewing = true
    preview.visibility = View.VISIBLE
  }

  /** Stops the camera preview. */
  fun stop() {
    isPreviewing = false
    preview.visibility = View.INVISIBLE
  }

  fun release() {
    stop()
    recordListener = null
    musicChooseListener = null
  }

  fun screenOrientationChange() {
    requestLayout()
  }

  // The kit starts no screens of its own here (music and albums go through the listeners), so no
  // result is its.
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

  fun backPressed() {
    recordListener?.onRecordCanceled()
  }
}
