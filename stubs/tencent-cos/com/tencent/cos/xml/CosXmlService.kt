// Stand-in for the COS SDK's service and its configuration (the SDK is not served here). The
// buckets live in a folder on this machine: the system property `cos.bucket.dir`, by default
// `cos-buckets` under the app's files dir; each bucket is a sub-folder named like the bucket.
package com.tencent.cos.xml

import android.content.Context
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CosXmlServiceConfig private constructor(val region: String, val isDebuggable: Boolean) {
  class Builder {
    private var region = ""
    private var debuggable = false

    fun setRegion(region: String) = apply { this.region = region }

    fun setDebuggable(debuggable: Boolean) = apply { this.debuggable = debuggable }

    fun builder() = CosXmlServiceConfig(region, debuggable)
  }
}

class CosXmlService(
    context: Context,
    val config: CosXmlServiceConfig,
    val credentialProvider: QCloudCredentialProvider,
) {
  /** The folder holding this service's buckets. */
  val bucketsRoot: File =
      System.getProperty(BUCKET_DIR_PROPERTY)?.let(::File) ?: File(context.filesDir, "cos-buckets")

  /** Requests run here, so their listeners hear from this thread, as with the SDK. */
  internal val executor: ExecutorService = EXECUTOR

  companion object {
    const val BUCKET_DIR_PROPERTY = "cos.bucket.dir"

    private val EXECUTOR: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "cos-transfer").apply { isDaemon = true } }
  }
}
