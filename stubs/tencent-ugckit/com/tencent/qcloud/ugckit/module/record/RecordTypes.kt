// Stand-in for UGCKit's record settings and music choice (the kit is not served here).
package com.tencent.qcloud.ugckit.module.record

class UGCKitRecordConfig private constructor() {
  @JvmField var mMaxDuration = 60_000
  @JvmField var mMinDuration = 3_000
  @JvmField var mIsNeedEdit = true

  companion object {
    private val instance = UGCKitRecordConfig()

    @JvmStatic fun getInstance() = instance
  }
}

class MusicInfo {
  var path: String? = null
  var name: String? = null
  var position = -1
}
