// Stand-in for UGCKit's result of a record, join or cut (the kit is not served here).
package com.tencent.qcloud.ugckit.basic

class UGCKitResult {
  var errorCode = 0
  var descMsg: String? = null
  var outputPath: String? = null
  var coverPath: String? = null
}
