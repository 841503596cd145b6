/*
 * Uploads a local file to a Tencent Cloud COS bucket and blocks until the upload ends, returning
 * the object's URL. Settings come from a React Native ReadableMap, and a CosXmlService with a
 * fixed-window credential provider feeds a TransferManager upload task. The task's result listener
 * runs on another thread. It hands its outcome back through two atomic references and a one-count
 * latch that the caller waits on.
 */
package com.nordario.paipai

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.transfer.COSXMLUploadTask
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 腾讯云 COS 分片上传（TransferManager）
 */
object PaipaiCosUploader {

    /**
     * Blocks the calling thread for up to timeoutSec seconds; on timeout the task is cancelled and
     * an exception is thrown. Missing required keys throw IllegalArgumentException before any
     * network work starts.
     */
    fun upload(
        context: Context,
        localPath: String,
        config: ReadableMap,
        timeoutSec: Long = 300,
    ): String {
        val secretId = config.getString("accessKeyId")
            ?: throw IllegalArgumentException("missing accessKeyId")
        val secretKey = config.getString("accessKeySecret")
            ?: throw IllegalArgumentException("missing accessKeySecret")
        // Unlike the other keys, an absent securityToken does not fail; it is passed on as an
        // empty string.
        val sessionToken = config.getString("securityToken") ?: ""
        val region = config.getString("endPoint")
            ?: throw IllegalArgumentException("missing endPoint")
        val bucket = config.getString("bucketName")
            ?: throw IllegalArgumentException("missing bucketName")
        // Only the first element of the objectName and fileUrl arrays is used; fileUrl is optional
        // and serves as the fallback result URL.
        val cosPath = config.getArray("objectName")?.getString(0)
            ?: throw IllegalArgumentException("missing objectName")
        val fileUrl = config.getArray("fileUrl")?.getString(0)

        val file = File(localPath.removePrefix("file://"))
        if (!file.exists()) {
            throw IllegalArgumentException("视频文件不存在: $localPath")
        }

        val serviceConfig = CosXmlServiceConfig.Builder()
            .setRegion(region)
            .setDebuggable(false)
            .builder()

        val credentialProvider = object : BasicLifecycleCredentialProvider() {
            override fun fetchNewCredentials(): QCloudLifecycleCredentials? {
                // Each fetch builds credentials valid from now for 7,200,000 ms (2 hours), so
                // every refresh gets a new window.
                val expiredTime = System.currentTimeMillis() + 7200000L // 2 小时后过期
                val beginTime = System.currentTimeMillis()
                return SessionQCloudCredentials(
                    secretId,
                    secretKey,
                    sessionToken,
                    beginTime,
                    expiredTime,
                )
            }
        }

        val cosXmlService = CosXmlService(context.applicationContext, serviceConfig, credentialProvider)
        val transferConfig = TransferConfig.Builder()
            .setSliceSizeForUpload(1024L * 1024) //分片大小，1MB
            .build()
        val transferManager = TransferManager(cosXmlService, transferConfig)

        val uploadTask = transferManager.upload(bucket, cosPath, file.absolutePath, null)
        val errRef = AtomicReference<Throwable?>(null)
        val resultUrl = AtomicReference<String?>(null)
        val latch = CountDownLatch(1)

        uploadTask.setCosXmlProgressListener { _, _ ->
            // 不处理进度
        }

        uploadTask.setCosXmlResultListener(object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, result: CosXmlResult) {
                val uploadResult = result as? COSXMLUploadTask.COSXMLUploadTaskResult
                resultUrl.set(uploadResult?.accessUrl ?: fileUrl)
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?,
            ) {
                // The client exception takes precedence over the service exception; if both are
                // null a generic exception is stored so the waiting caller still sees a failure.
                errRef.set(clientException ?: serviceException ?: Exception("COS upload failed"))
                latch.countDown()
            }
        })

        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) {
            uploadTask.cancel()
            throw Exception("COS 上传超时")
        }
        // A failure stored by onFail is rethrown before any URL is considered.
        errRef.get()?.let { throw it }
        // Order of choice: the task's accessUrl, then the fileUrl from config; with both null an
        // exception is thrown.
        return resultUrl.get() ?: fileUrl ?: throw Exception("COS 上传未返回文件地址")
    }
}
