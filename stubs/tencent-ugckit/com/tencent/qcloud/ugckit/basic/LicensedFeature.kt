// Part of the UGCKit stand-in (the kit is not served here): how its record, join and cut end.
package com.tencent.qcloud.ugckit.basic

import com.tencent.ugc.TXUGCBase

internal object LicensedFeature {
  /**
   * The result a licensed feature ends with. The SDK checks its licence first; the licence server
   * stand-in grants none, so every feature ends here with the licence error. The camera and
   * encoder work a licence would start is not stood in.
   */
  fun end(feature: String): UGCKitResult {
    val code = TXUGCBase.getInstance().checkLicence()
    check(code != 0) { "$feature: licensed recording and encoding are not stood in" }
    return UGCKitResult().apply {
      errorCode = code
      descMsg = "$feature: licence verification failed"
    }
  }
}
