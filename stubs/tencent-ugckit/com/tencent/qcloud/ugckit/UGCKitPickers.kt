// Stand-in for UGCKit's video and picture pickers (the kit is not served here): they list the
// device's MediaStore videos or images.
package com.tencent.qcloud.ugckit

import android.content.Context
import android.provider.MediaStore
import android.util.AttributeSet
import com.tencent.qcloud.ugckit.module.picker.view.MediaPickerLayout

class UGCKitVideoPicker(context: Context, attrs: AttributeSet?) :
    MediaPickerLayout(context, attrs, MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
  fun loadVideoList() = load()
}

class UGCKitPicturePicker(context: Context, attrs: AttributeSet?) :
    MediaPickerLayout(context, attrs, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
  fun loadPictureList() = load()
}
