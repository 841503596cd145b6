/*
 * Exposes a React Native module named RNAppSettings, through which JS toggles window-level
 * settings, measures and clears cache directories, recolours a downloaded image, checks Wi-Fi, and
 * downloads and installs an APK. Window changes are posted to the activity's UI thread and resolve
 * null when no activity is attached, while network and bitmap work runs on a new background
 * thread. Each promise-taking method settles its promise by resolving or by rejecting with its own
 * error code. downloadApk streams progress as device events and resolves a path that installApk
 * then opens through a FileProvider. The only mutable state is the soft input mode kept between
 * enable and disable calls.
 */
package com.nordario.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.wifi.WifiManager
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.WebStorage
import androidx.core.content.FileProvider
import com.nordario.navigation.BottomTabIconTuner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * App settings native module.
 * - Grayscale mode
 * - Disk cache size (app cache directories)
 * - Clear disk cache (WebView storage + app cache directories)
 */
class RNAppSettingsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the window's soft input mode from before adjustNothing was first applied; null means
     * nothing is saved, either because adjustNothing is off or because it was never enabled.
     */
    private var savedSoftInputMode: Int? = null

    override fun getName(): String = NAME

    /** 开启时切换为 adjustNothing 软键盘模式，关闭时恢复之前保存的模式 */
    @ReactMethod
    fun setAdjustNothingSoftInput(enabled: Boolean, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.resolve(null)
            return
        }
        activity.runOnUiThread {
            try {
                val window = activity.window
                if (enabled) {
                    // Saved only on the first enable, so a second enable in a row does not
                    // overwrite the earlier mode with ADJUST_NOTHING itself.
                    if (savedSoftInputMode == null) {
                        savedSoftInputMode = window.attributes.softInputMode
                    }
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                } else {
                    // If disable comes without a prior enable, nothing was saved, so the window
                    // falls back to ADJUST_RESIZE.
                    window.setSoftInputMode(
                        savedSoftInputMode ?: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                    )
                    // Cleared so the next enable captures whatever mode the window has at that
                    // time.
                    savedSoftInputMode = null
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("E_SOFT_INPUT", e.message, e)
            }
        }
    }

    /** 在 UI 线程上请求 BottomTabIconTuner 调整底部 Tab 图标 */
    @ReactMethod
    fun requestBottomTabIconTune() {
        // Has no promise, so when no activity is attached the request is dropped without any
        // signal to JS.
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            BottomTabIconTuner.scheduleTune(activity)
        }
    }

    @ReactMethod
    fun getDiskCacheSizeBytes(promise: Promise) {
        try {
            var total = folderSize(reactContext.cacheDir)
            // External cache is counted only while external storage is mounted; otherwise only the
            // internal cache directory is summed.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                reactContext.externalCacheDir?.let { total += folderSize(it) }
            }
            // Converted to Double because JS receives numbers as doubles.
            promise.resolve(total.toDouble())
        } catch (e: Exception) {
            promise.reject("E_CACHE_SIZE", e.message, e)
        }
    }

    @ReactMethod
    fun clearDiskCache(promise: Promise) {
        try {
            // Clears WebView web storage first, then the internal cache and, if external storage
            // is mounted, the external cache, all on the calling thread.
            WebStorage.getInstance().deleteAllData()
            deleteDir(reactContext.cacheDir)
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                reactContext.externalCacheDir?.let { deleteDir(it) }
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_CACHE_CLEAR", e.message, e)
        }
    }

    @ReactMethod
    fun setGrayscaleEnabled(enabled: Boolean, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.resolve(null)
            return
        }

        activity.runOnUiThread {
            try {
                val decorView = activity.window.decorView
                if (enabled) {
                    val p = Paint()
                    // Grayscale matrix (luminance)
                    val m = ColorMatrix(
                        floatArrayOf(
                            0.213f, 0.715f, 0.072f, 0f, 0f,
                            0.213f, 0.715f, 0.072f, 0f, 0f,
                            0.213f, 0.715f, 0.072f, 0f, 0f,
                            0f, 0f, 0f, 1f, 0f,
                        )
                    )
                    p.colorFilter = ColorMatrixColorFilter(m)
                    // A hardware layer drawn with this paint applies the colour filter to the
                    // whole decor view at once, so every child view is shown through the matrix.
                    decorView.setLayerType(View.LAYER_TYPE_HARDWARE, p)
                } else {
                    // Dropping the layer also drops its paint, which removes the filter.
                    decorView.setLayerType(View.LAYER_TYPE_NONE, null)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("E_GRAYSCALE", e.message, e)
            }
        }
    }

    @ReactMethod
    fun changeTopColorImageUri(imageUrl: String, promise: Promise) {
        if (imageUrl.isBlank()) {
            promise.reject("E_CHANGE_TOP_COLOR", "empty url")
            return
        }
        thread {
            try {
                // Runs off the bridge thread because connecting, decoding and PNG encoding block.
                val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                }
                conn.connect()
                if (conn.responseCode !in 200..299) {
                    promise.reject("E_CHANGE_TOP_COLOR", "http ${conn.responseCode}")
                    conn.disconnect()
                    return@thread
                }
                val source = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                if (source == null) {
                    promise.reject("E_CHANGE_TOP_COLOR", "decode failed")
                    return@thread
                }
                val replaced = applyChangeTopColor(source)
                // Masking with 0x7fffffff keeps the hash non-negative, so -5 becomes 2147483643;
                // the same URL always maps to the same file, which is overwritten on each call.
                val out = File(reactContext.cacheDir, "festival_tab_${imageUrl.hashCode() and 0x7fffffff}.png")
                FileOutputStream(out).use { fos ->
                    replaced.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                // Both bitmaps are recycled only after the PNG is written, since compress reads
                // from the replaced copy.
                replaced.recycle()
                source.recycle()
                promise.resolve("file://${out.absolutePath}")
            } catch (e: Exception) {
                promise.reject("E_CHANGE_TOP_COLOR", e.message, e)
            }
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy where each pixel whose RGB exactly equals one of the listed
     * values is set to 0xff4856 and every other pixel is copied unchanged. Alpha is read per pixel
     * and written back, so only colour changes, never transparency.
     */
    private fun applyChangeTopColor(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Pixels are read from the untouched source and written to the copy, so
                // replacements never affect later reads.
                val px = source.getPixel(x, y)
                var r = Color.red(px)
                val a = Color.alpha(px)
                var g = Color.green(px)
                var b = Color.blue(px)

                // Matching is exact per channel with no tolerance, so an antialiased edge pixel
                // that differs by one in any channel is left as it is.
                val isReplaceColor =
                    (r == 0x38 && g == 0x89 && b == 0xff) ||
                    (r == 0x7e && g == 0x06 && b == 0x06) ||
                    (r == 0x01 && g == 0xad && b == 0x65) ||
                    (r == 0xf8 && g == 0x81 && b == 0x00) ||
                    (r == 0x17 && g == 0x7b && b == 0x00)

                if (isReplaceColor) {
                    r = 0xff
                    g = 0x48
                    b = 0x56
                }
                out.setPixel(x, y, Color.argb(a, r, g, b))
            }
        }
        return out
    }

    @ReactMethod
    fun isWifiEnabled(promise: Promise) {
        try {
            val wm = reactContext.applicationContext.getSystemService(WifiManager::class.java)
            // A missing WifiManager service resolves false rather than rejecting.
            promise.resolve(wm?.isWifiEnabled == true)
        } catch (e: Exception) {
            promise.reject("E_WIFI", e.message, e)
        }
    }

    @ReactMethod
    fun downloadApk(url: String, promise: Promise) {
        // The only check is that a slash is present, because the file name is taken from the text
        // after the last slash.
        if (!url.contains("/")) {
            promise.reject("E_UPDATE_URL", "invalid url")
            return
        }
        thread {
            try {
                // 下载目录：<externalCacheDir>/paipai
                val dir = File(reactContext.externalCacheDir, "paipai").apply {
                    if (!exists()) mkdirs()
                }
                val rawName = url.substring(url.lastIndexOf("/") + 1)
                // For example ".../v2/app.apk" gives "app.apk", while a URL ending in "/" yields
                // an empty name and falls back to "update.apk".
                val fileName = if (rawName.isBlank()) "update.apk" else rawName
                val apkFile = File(dir, fileName)
                // Removes any earlier download of the same name so the new bytes are not appended
                // to old content.
                if (apkFile.exists()) apkFile.delete()

                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                }
                conn.connect()
                if (conn.responseCode !in 200..299) {
                    promise.reject("E_DOWNLOAD", "http ${conn.responseCode}")
                    conn.disconnect()
                    return@thread
                }

                // An unknown length (-1) or a zero length becomes 1, so with length 1 the very
                // first chunk is clamped to 100 percent.
                val total = conn.contentLengthLong.coerceAtLeast(1L)
                var written = 0L
                conn.inputStream.use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            written += read
                            // For example 4096 bytes written of 8192 gives 50; one event is
                            // emitted for each buffer read, up to 8 KiB apiece.
                            val pct = ((written * 100) / total).toInt().coerceIn(0, 100)
                            emitProgress(pct, false)
                        }
                    }
                }
                conn.disconnect()
                // The final event is the only one with complete set to true, sent after the
                // streams are closed, so JS can treat it as the end of the download.
                emitProgress(100, true)
                promise.resolve(apkFile.absolutePath)
            } catch (e: Exception) {
                promise.reject("E_DOWNLOAD", e.message, e)
            }
        }
    }

    @ReactMethod
    fun installApk(filePath: String, promise: Promise) {
        try {
            val apk = File(filePath)
            if (!apk.exists()) {
                promise.reject("E_INSTALL", "apk not found")
                return
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK is needed because the intent is started from the application context
                // rather than an activity, and the read grant lets the installer open the content
                // URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // The authority must match a FileProvider declared with that name and must cover the
            // file's directory, or getUriForFile throws and the promise is rejected.
            val uri = FileProvider.getUriForFile(
                reactContext,
                "${reactContext.packageName}.paipai.fileprovider",
                apk,
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_INSTALL", e.message, e)
        }
    }

    /**
     * JS listens for this event name and reads the integer progress (0 to 100) and the boolean
     * complete.
     */
    private fun emitProgress(progress: Int, complete: Boolean) {
        val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        val params = Arguments.createMap().apply {
            putInt("progress", progress)
            putBoolean("complete", complete)
        }
        emitter.emit(EVENT_DOWNLOAD_PROGRESS, params)
    }

    /**
     * Sums file lengths recursively; a missing or null path counts as 0, a plain file counts as
     * its own length, and a directory that cannot be listed also counts as 0.
     */
    private fun folderSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0
        if (!dir.isDirectory) return dir.length()
        return dir.listFiles()?.sumOf { f ->
            if (f.isDirectory) folderSize(f) else f.length()
        } ?: 0L
    }

    private fun deleteDir(dir: File?): Boolean {
        if (dir == null || !dir.exists()) return true
        if (dir.isDirectory) {
            // Children are deleted depth-first because File.delete fails on a non-empty directory;
            // results for the children are ignored, and only the result for the top path is
            // returned.
            val children = dir.list() ?: emptyArray()
            for (child in children) {
                deleteDir(File(dir, child))
            }
        }
        return dir.delete()
    }

    companion object {
        /**
         * The name JS uses to look up this module in NativeModules.
         */
        const val NAME = "RNAppSettings"
        const val EVENT_DOWNLOAD_PROGRESS = "AppUpdateDownloadProgress"
    }
}
