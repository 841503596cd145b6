// Stand-in for LiteAV's TXUGCBase, the short-video SDK's licence entry point (the SDK is not
// served here). The licence named by url and key is fetched from Tencent's licence server; its
// stand-in refuses every licence, so the kit's record, join and cut end with a licence error.
package com.tencent.ugc

import android.content.Context
import org.json.JSONObject

class TXUGCBase private constructor() {
  private var url: String? = null
  private var keySet = false
  private var packageName: String? = null
  private var status = "no licence set"
  private var code = NO_LICENCE
  private var reason: String? = null

  /** Starts fetching the licence; the answer arrives on another thread. */
  fun setLicence(context: Context, url: String, key: String) {
    val pkg = context.packageName
    synchronized(this) {
      this.url = url
      keySet = key.isNotEmpty()
      packageName = pkg
      status = "loading"
      code = NO_LICENCE
      reason = null
    }
    Thread({
      val answer = LicenceServer.verify(url, key, pkg)
      synchronized(this) {
        if (this.url == url) {
          status = if (answer.code == 0) "valid" else "refused"
          code = answer.code
          reason = answer.reason
        }
      }
    }, "ugc-licence").start()
  }

  /** What the SDK knows of its licence, as JSON. */
  @Synchronized
  fun getLicenceInfo(context: Context): String =
      JSONObject()
          .put("url", url ?: "")
          .put("key", if (keySet) "set" else "not set")
          .put("packageName", packageName ?: context.packageName)
          .put("status", status)
          .put("code", code)
          .put("reason", reason ?: "")
          .toString()

  /** 0 while a licence is valid, else the error the SDK's features end with. */
  @Synchronized
  fun checkLicence(): Int = if (code == 0) 0 else LICENCE_VERIFICATION_FAILED

  companion object {
    const val LICENCE_VERIFICATION_FAILED = -5
    const val NO_LICENCE = -1

    private val instance = TXUGCBase()

    @JvmStatic fun getInstance() = instance
  }
}

/** Stand-in for Tencent's licence server: it holds no licence for anyone, so it refuses. */
internal object LicenceServer {
  class Answer(val code: Int, val reason: String)

  fun verify(url: String, key: String, packageName: String): Answer =
      Answer(-2, "no licence for $packageName at $url with this key")
}
