// Stand-in for UGCKit's picked media item (the kit is not served here).
package com.tencent.qcloud.ugckit.module.picker.data

import android.net.Uri

class TCVideoFileInfo {
  var filePath: String? = null
  var fileUri: Uri? = null
  var fileName: String? = null
}
