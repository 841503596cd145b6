// Stand-in for UGCKit's video-cut listener (the kit is not served here).
package com.tencent.qcloud.ugckit.module.cut

import com.tencent.qcloud.ugckit.basic.UGCKitResult

interface IVideoCutKit {
  interface OnCutListener {
    fun onCutterCompleted(result: UGCKitResult)

    fun onCutterCanceled()
  }
}
