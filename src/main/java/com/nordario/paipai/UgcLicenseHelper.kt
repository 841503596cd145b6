package com.nordario.paipai

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.tencent.ugc.TXUGCBase

/**
 * 腾讯云 UGC licence：url 与 key 取自应用自己的 manifest meta-data（UGC_LICENCE_URL、UGC_LICENCE_KEY），
 * 未配置时不设置 licence，录制、合成、裁剪由 SDK 以 licence 错误结束。
 */
object UgcLicenseHelper {

    private const val TAG = "PaipaiLicence"
    private const val META_LICENCE_URL = "UGC_LICENCE_URL"
    private const val META_LICENCE_KEY = "UGC_LICENCE_KEY"

    /** 提前设置 licence，让 SDK 在进入录制页前拉取，并打印诊断信息。 */
    fun warmUp(context: Context) {
        ensureLicense(context)
        Log.i(TAG, "[warmUp]\n${licenceDiagnostics(context)}")
    }

    /**
     * Hands the configured url and key to the SDK. Returns false when either setting is missing,
     * in which case the SDK is left without a licence.
     */
    fun ensureLicense(context: Context): Boolean {
        val (url, key) = readSettings(context)
        if (url.isNullOrBlank() || key.isNullOrBlank()) {
            Log.w(TAG, "UGC licence url or key missing in the manifest meta-data")
            return false
        }
        TXUGCBase.getInstance().setLicence(context.applicationContext, url, key)
        return true
    }

    /** 应用配置情况与 SDK 报告的 licence 信息。 */
    fun licenceDiagnostics(context: Context): String {
        val (url, key) = readSettings(context)
        return buildString {
            append("url: ").append(if (url.isNullOrBlank()) "missing" else url).append('\n')
            append("key: ").append(if (key.isNullOrBlank()) "missing" else "set").append('\n')
            append("sdk: ").append(TXUGCBase.getInstance().getLicenceInfo(context.applicationContext))
        }
    }

    private fun readSettings(context: Context): Pair<String?, String?> {
        val metaData = try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        return metaData?.getString(META_LICENCE_URL) to metaData?.getString(META_LICENCE_KEY)
    }
}
