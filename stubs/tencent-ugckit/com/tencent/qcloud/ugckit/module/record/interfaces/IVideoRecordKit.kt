// Stand-in for UGCKit's record listeners (the kit is not served here).
package com.tencent.qcloud.ugckit.module.record.interfaces

import com.tencent.qcloud.ugckit.basic.UGCKitResult

interface IVideoRecordKit {
  interface OnRecordListener {
    fun onRecordCanceled()

    fun onRecordCompleted(result: UGCKitResult)
  }

  interface OnMusicChooseListener {
    fun onChooseMusic(position: Int)
  }
}
