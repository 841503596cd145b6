// Stand-in for UGCKit's picture-join view (the kit is not served here): it shows the pictures
// (the player is a plain stand-in) and joins them into a video, which needs the SDK's licence,
// so joining ends with the licence error.
package com.tencent.qcloud.ugckit

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.tencent.qcloud.ugckit.basic.LicensedFeature
import com.tencent.qcloud.ugckit.component.TitleBarLayout
import com.tencent.qcloud.ugckit.module.picturetransition.IPictureJoinKit

class UGCKitPictureJoin(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  val titleBar = TitleBarLayout(context)
  private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  private var pictures: List<String> = emptyList()

  var pictureJoinListener: IPictureJoinKit.OnPictureJoinListener? = null
    private set

  /** Whether the preview plays. */
  var isPlaying = false
    private set

  init {
    orientation = VERTICAL
    addView(titleBar)
    addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    titleBar.setOnNextClickListener("生成") { pictureJoinListener?.onPictureJoinCompleted(LicensedFeature.end("picture join")) }
  }

  fun setInputPictureList(list: List<String>) {
    pictures = ArrayList(list)
    picture.setImageBitmap(BitmapFactory.decodeFile(pictures.first()))
  }

  fun setOnPictureJoinListener(listener: IPictureJoinKit.OnPictureJoinListener?) {
    pictureJoinListener = listener
  }

  fun resumePlay() {
    isPlaying = pictures.isNotEmpty()
  }

  fun pausePlay() {
    isPlaying = false
  }

  fun release() {
    pausePlay()
    pictureJoinListener = null
  }
}
