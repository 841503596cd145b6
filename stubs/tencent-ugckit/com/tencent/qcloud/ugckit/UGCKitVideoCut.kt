// Stand-in for UGCKit's video-cut view (the kit is not served here): it loads the video into the
// editor, plays it (a plain stand-in) and cuts it, which needs the SDK's licence, so cutting ends
// with the licence error. Back cancels.
package com.tencent.qcloud.ugckit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.ugckit.basic.LicensedFeature
import com.tencent.qcloud.ugckit.component.TitleBarLayout
import com.tencent.qcloud.ugckit.module.cut.IVideoCutKit
import com.tencent.qcloud.ugckit.module.effect.VideoEditerSDK

class UGCKitVideoCut(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  val titleBar = TitleBarLayout(context)
  private val info = TextView(context).apply { setTextColor(Color.WHITE); setPadding(32, 32, 32, 32) }

  var cutListener: IVideoCutKit.OnCutListener? = null
    private set

  /** Whether the preview plays. */
  var isPlaying = false
    private set

  init {
    orientation = VERTICAL
    addView(titleBar)
    addView(info)
    titleBar.setOnBackClickListener { cutListener?.onCutterCanceled() }
    titleBar.setOnNextClickListener("下一步") { cutListener?.onCutterCompleted(LicensedFeature.end("cut")) }
  }

  fun setVideoPath(path: String) {
    val editer = VideoEditerSDK.getInstance()
    editer.setVideoPath(path)
    info.text = "${editer.videoPlayDuration / 1000} s"
  }

  fun setOnCutListener(listener: IVideoCutKit.OnCutListener?) {
    cutListener = listener
  }

  fun startPlay() {
    isPlaying = VideoEditerSDK.getInstance().videoPath != null
  }

  fun stopPlay() {
    isPlaying = false
  }

  fun release() {
    stopPlay()
    cutListener = null
  }
}
