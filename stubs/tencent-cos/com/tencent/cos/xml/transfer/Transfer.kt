// Stand-in for the COS SDK's transfer manager and upload task (the SDK is not served here): an
// upload copies the local file into the bucket's folder slice by slice, signed with the
// credentials of the service's provider, and reports on the service's thread.
package com.tencent.cos.xml.transfer

import android.net.Uri
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlProgressListener
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import java.io.File
import java.io.IOException

class TransferConfig private constructor(val sliceSizeForUpload: Long) {
  class Builder {
    private var sliceSize = 1024L * 1024

    fun setSliceSizeForUpload(size: Long) = apply { sliceSize = size }

    fun build() = TransferConfig(sliceSize)
  }
}

class TransferManager(private val service: CosXmlService, private val config: TransferConfig) {
  /**
   * The uploadId argument is ignored in this stub; in the COS SDK a non-null uploadId resumes that
   * multipart upload, while here every upload copies the file from its first byte.
   */
  fun upload(bucket: String, cosPath: String, srcPath: String, uploadId: String?): COSXMLUploadTask =
      COSXMLUploadTask(service, config.sliceSizeForUpload, bucket, cosPath, srcPath).also {
        service.executor.execute(it::run)
      }
}

class COSXMLUploadTask
internal constructor(
    private val service: CosXmlService,
    private val sliceSize: Long,
    bucket: String,
    cosPath: String,
    private val srcPath: String,
) {
  class COSXMLUploadTaskResult : CosXmlResult()

  private val request = CosXmlRequest(bucket, cosPath)
  private val lock = Object()
  private var progressListener: CosXmlProgressListener? = null
  private var resultListener: CosXmlResultListener? = null
  // The outcome waits here when it comes before the result listener is set.
  private var outcome: ((CosXmlResultListener) -> Unit)? = null
  @Volatile private var cancelled = false

  /** Stops the copy at the next slice; the listener then hears of a failure. */
  fun cancel() {
    cancelled = true
  }

  fun setCosXmlProgressListener(listener: CosXmlProgressListener?) {
    progressListener = listener
  }

  fun setCosXmlResultListener(listener: CosXmlResultListener?) {
    val ready = synchronized(lock) {
      resultListener = listener
      outcome
    }
    if (listener != null && ready != null) service.executor.execute { ready(listener) }
  }

  internal fun run() {
    val result =
        try {
          Result.success(store())
        } catch (e: Exception) {
          Result.failure(e)
        }
    report { listener ->
      result.fold(
          { listener.onSuccess(request, it) },
          {
            when (it) {
              is CosXmlServiceException -> listener.onFail(request, null, it)
              is CosXmlClientException -> listener.onFail(request, it, null)
              else -> listener.onFail(request, CosXmlClientException(CLIENT_IO, it.message ?: "upload failed", it), null)
            }
          })
    }
  }

  private fun report(outcome: (CosXmlResultListener) -> Unit) {
    val listener = synchronized(lock) {
      this.outcome = outcome
      resultListener
    }
    listener?.let(outcome)
  }

  private fun store(): COSXMLUploadTaskResult {
    val source = File(srcPath)
    if (!source.isFile) throw CosXmlClientException(CLIENT_INVALID_ARGUMENT, "source file does not exist: $srcPath")
    val credentials =
        try {
          service.credentialProvider.getCredentials()
        } catch (e: Exception) {
          throw CosXmlClientException(CLIENT_INVALID_CREDENTIALS, "no credentials: ${e.message}", e)
        }
    if (credentials.secretId.isBlank() || credentials.secretKey.isBlank()) {
      throw CosXmlServiceException("InvalidAccessKeyId", "the request was signed without a secret id and key")
    }
    if ((credentials as? QCloudLifecycleCredentials)?.isValid() == false) throw CosXmlServiceException("AccessDenied", "the credentials have expired")
    val target = File(File(service.bucketsRoot, request.bucket), request.cosPath.trimStart('/'))
    // The bucket's folder is created when it is missing, so an upload to a bucket that does not
    // exist still succeeds here, unlike COS, which fails it with NoSuchBucket.
    target.parentFile?.mkdirs()
    val part = File(target.parentFile, target.name + ".part")
    try {
      val total = source.length()
      var done = 0L
      val slice = ByteArray(sliceSize.coerceIn(1, 8L * 1024 * 1024).toInt())
      source.inputStream().use { input ->
        part.outputStream().use { output ->
          while (done < total) {
            if (cancelled) throw IOException("upload of $srcPath cancelled")
            var filled = 0
            while (filled < slice.size) {
              val n = input.read(slice, filled, slice.size - filled)
              if (n < 0) break
              filled += n
            }
            if (filled == 0) break
            output.write(slice, 0, filled)
            done += filled
            progressListener?.onProgress(done, total)
          }
        }
      }
      if (done != total) throw IOException("$srcPath changed while it was uploaded")
      if (!part.renameTo(target)) throw IOException("cannot complete ${request.cosPath} in ${target.parent}")
    } finally {
      part.delete()
    }
    // Here accessUrl is a file URI for the local copy, unlike the COS SDK, where it is the stored
    // object's https address.
    return COSXMLUploadTaskResult().apply { accessUrl = Uri.fromFile(target).toString() }
  }

  companion object {
    const val CLIENT_INVALID_ARGUMENT = 10000
    const val CLIENT_INVALID_CREDENTIALS = 10001
    const val CLIENT_IO = 10002
  }
}
