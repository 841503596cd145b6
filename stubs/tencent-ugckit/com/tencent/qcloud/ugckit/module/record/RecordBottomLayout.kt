// Stand-in for UGCKit's record bottom bar (the kit is not served here): record, music and the
// two album buttons (type 1 videos, type 2 pictures).
package com.tencent.qcloud.ugckit.module.record

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.ugckit.R

class RecordBottomLayout(context: Context) : LinearLayout(context) {
  fun interface OnVideoPicListener {
    fun onVideoPic(type: Int)
  }

  internal val musicButton = button(R.id.btn_music, "音乐")
  internal val recordButton = button(R.id.record_button, "录制")
  private val videoAlbum = button(R.id.btn_video_album, "视频")
  private val pictureAlbum = button(R.id.btn_picture_album, "图片")

  init {
    id = R.id.record_bottom_layout
    orientation = HORIZONTAL
    gravity = Gravity.CENTER
    listOf(musicButton, videoAlbum, recordButton, pictureAlbum).forEach { addView(it) }
  }

  private fun button(viewId: Int, text: String) =
      TextView(context).apply {
        id = viewId
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(32, 32, 32, 32)
      }

  fun setOnVideoPicListener(listener: OnVideoPicListener?) {
    videoAlbum.setOnClickListener { listener?.onVideoPic(1) }
    pictureAlbum.setOnClickListener { listener?.onVideoPic(2) }
  }
}
