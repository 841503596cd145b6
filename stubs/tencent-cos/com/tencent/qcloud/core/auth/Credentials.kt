// Stand-in for the Tencent Cloud core auth types the COS SDK signs with (the SDK is not served
// here): credentials with a validity window and the provider that hands them out.
package com.tencent.qcloud.core.auth

interface QCloudCredentials {
  val secretId: String
  val secretKey: String
}

interface QCloudLifecycleCredentials : QCloudCredentials {
  /** Whether now lies inside the validity window (epoch milliseconds). */
  fun isValid(): Boolean
}

class SessionQCloudCredentials(
    override val secretId: String,
    override val secretKey: String,
    val token: String,
    val beginTime: Long,
    val expiredTime: Long,
) : QCloudLifecycleCredentials {
  override fun isValid(): Boolean = System.currentTimeMillis() in beginTime until expiredTime
}

interface QCloudCredentialProvider {
  fun getCredentials(): QCloudCredentials

  fun refresh()
}

/** Keeps the credentials fetched last and fetches new ones once they run out. */
abstract class BasicLifecycleCredentialProvider : QCloudCredentialProvider {
  private var current: QCloudLifecycleCredentials? = null

  protected abstract fun fetchNewCredentials(): QCloudLifecycleCredentials?

  @Synchronized
  override fun getCredentials(): QCloudCredentials {
    current?.takeIf { it.isValid() }?.let { return it }
    refresh()
    return current ?: throw IllegalStateException("the credential provider gave no credentials")
  }

  @Synchronized
  override fun refresh() {
    current = fetchNewCredentials()
  }
}
