// Stand-in for UGCKit's picture-join listener (the kit is not served here).
package com.tencent.qcloud.ugckit.module.picturetransition

import com.tencent.qcloud.ugckit.basic.UGCKitResult

interface IPictureJoinKit {
  interface OnPictureJoinListener {
    fun onPictureJoinCompleted(result: UGCKitResult)

    fun onPictureJoinCanceled()
  }
}
