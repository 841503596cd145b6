/*
 * Exposes a React Native module that opens a video recorder, waits for its activity result, and
 * resolves a JavaScript promise with the video path, an optional cover path and an optional
 * duration. startRecording stores the promise and options and registers success and cancel
 * callbacks with PaipaiUgcResultRelay. It then checks camera, microphone and (below API 33)
 * storage permissions and launches a recorder 150 ms later on the main looper. The launch tries
 * PaipaiUgcRecordActivity, then TCVideoRecordActivity by class name, then an ARouter route, then
 * the system camera writing to a cache file. Each path that settles the promise sets
 * recordingPromise to null, so a later result for the same request finds nothing to settle.
 */
package com.nordario.paipai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import java.io.File

class RNPaipaiRecorderModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        const val NAME = "RNPaipaiRecorder"
        /**
         * onActivityResult and the permission listener use these codes to ignore results of other
         * requests; every recorder launch, including the system camera, uses 8193.
         */
        private const val REQUEST_CODE_RECORD = 8193
        private const val REQUEST_CODE_PERMISSION = 8194

        private const val PERM_CAMERA = Manifest.permission.CAMERA
        private const val PERM_AUDIO = Manifest.permission.RECORD_AUDIO
        /**
         * Storage permission is only checked and requested below Android 13; see
         * permissionStrings.
         */
        private const val PERM_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE

        /** 腾讯录制页面的 ARouter 路由。 */
        private const val ROUTE_TX_RECORD = "/tx/RecordAudioActivity"

        /** 录制结果中视频路径的 extra 键。 */
        private const val EXTRA_UGC_VIDEO_PATH = "key_video_editer_path"

        /** 录制结果中封面路径的 extra 键。 */
        private const val EXTRA_UGC_COVER_PATH = "coverpath"
    }

    /**
     * Null when no recording is pending; the relay callbacks, the permission listener, the launch
     * step and onActivityResult all settle this one field.
     */
    private var recordingPromise: Promise? = null
    /**
     * Set only by launchSystemCamera and read once by onActivityResult, which clears both before
     * checking the result code.
     */
    private var pendingVideoUri: Uri? = null
    private var pendingVideoFile: File? = null
    /**
     * Options of the latest startRecording call, read only when the recorder intent is built after
     * the launch delay.
     */
    private var recordOptions: ReadableMap? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val launchRecorderDelayMs = 150L

    init {
        // 监听 activity 返回
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun uploadFileToCos(localPath: String, config: ReadableMap, promise: Promise) {
        // Falls back to the application context when no activity is in the foreground.
        val context = currentActivity ?: reactContext
        // The upload runs on a new plain thread so the bridge call returns at once; the promise is
        // settled from that thread, rejected with the exception message or a fixed text when the
        // message is null.
        Thread {
            try {
                val result = PaipaiCosUploader.upload(context, localPath, config)
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("E_UPLOAD_FAILED", e.message ?: "COS 上传失败", e)
            }
        }.start()
    }

    /** 预热 UGC 授权。 */
    @ReactMethod
    fun warmUpLicense() {
        // Takes no promise, so JavaScript gets no signal when the warm-up finishes or fails.
        UgcLicenseHelper.warmUp(reactContext.applicationContext)
    }

    /**
     * 检查录制所需权限是否均已授予：CAMERA、RECORD_AUDIO，以及低版本需要的存储权限。
     */
    @ReactMethod
    fun requestRecordPermissions(promise: Promise) {
        // Only reads the current grant state and never prompts; it resolves false when no activity
        // is attached and never rejects.
        val activity = currentActivity
        if (activity == null) {
            promise.resolve(false)
            return
        }
        promise.resolve(hasRequiredPermissions(activity))
    }

    @ReactMethod
    fun startRecording(options: ReadableMap, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "当前无可用 Activity")
            return
        }

        // A second call replaces the stored promise and options, so only the newest promise is
        // settled by later results.
        recordingPromise = promise
        recordOptions = options

        // The relay gives the recorder a second way to report back besides onActivityResult;
        // success goes through resolveRecordingPromise with its default promise, while cancel
        // rejects and clears the relay itself.
        PaipaiUgcResultRelay.setCallbacks(
            onSuccess = { resultData -> resolveRecordingPromise(resultData) },
            onCancel = {
                recordingPromise?.reject("E_CANCELLED", "用户取消了录制")
                recordingPromise = null
                PaipaiUgcResultRelay.clearCallbacks()
            },
        )

        // When permissions are missing, the launch continues from the permission listener, so this
        // returns without settling the promise.
        if (!hasRequiredPermissions(activity)) {
            requestPermissions(activity)
            return
        }

        scheduleLaunchRecorder(activity)
    }

    private fun permissionStrings(): Array<String> {
        // Example: on API 33 or higher this yields CAMERA and RECORD_AUDIO; below it
        // WRITE_EXTERNAL_STORAGE is added for three.
        val list = mutableListOf(PERM_CAMERA, PERM_AUDIO)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            list.add(PERM_WRITE)
        }
        return list.toTypedArray()
    }

    private fun hasRequiredPermissions(activity: Activity): Boolean {
        return permissionStrings().all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermissions(activity: Activity) {
        val permissions = permissionStrings()
        if (activity is PermissionAwareActivity) {
            // The listener returns true when it handled the request and false for any other
            // request code, so that code is passed on.
            activity.requestPermissions(permissions, REQUEST_CODE_PERMISSION) { requestCode, _, grantResults ->
                if (requestCode != REQUEST_CODE_PERMISSION) {
                    return@requestPermissions false
                }
                // One denial rejects the whole request; an empty grantResults array counts as not
                // denied and goes on to launch.
                val denied = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
                if (denied) {
                    recordingPromise?.reject("E_PERMISSION_DENIED", "相机或麦克风权限被拒绝")
                    recordingPromise = null
                    return@requestPermissions true
                }
                scheduleLaunchRecorder(activity)
                true
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSION)
            // This activity does not hand the answer back to the module, so the call settles now.
            recordingPromise?.reject("E_PERMISSION_DENIED", "相机或麦克风权限被拒绝")
            recordingPromise = null
        }
    }

    private fun scheduleLaunchRecorder(activity: Activity) {
        // The license warm-up is called first, and the launch follows 150 ms later through the
        // main-looper handler.
        UgcLicenseHelper.warmUp(activity.applicationContext)
        mainHandler.postDelayed({ launchRecorder(activity) }, launchRecorderDelayMs)
    }

    private fun launchRecorder(activity: Activity) {
        // The activity may have finished during the delay, so it is checked again before anything
        // is started on it.
        if (activity.isFinishing || activity.isDestroyed) {
            recordingPromise?.reject("E_NO_ACTIVITY", "当前 Activity 已销毁")
            recordingPromise = null
            return
        }

        // 优先拉起模块内的录制界面。
        if (tryLaunchPaipaiUgcRecorder(activity)) {
            return
        }

        // 其次尝试腾讯 TCVideoRecordActivity（显式启动或 ARouter 路由）。
        if (tryLaunchTencentRecorder(activity)) {
            return
        }

        // 兜底：系统相机采集视频。
        launchSystemCamera(activity)
    }

    /** 拉起 paipai 模块内的录制界面。 */
    private fun tryLaunchPaipaiUgcRecorder(activity: Activity): Boolean {
        // runCatching turns any exception, from reading an option or from starting the activity,
        // into false so the next launcher is tried.
        return runCatching {
            val intent = Intent(activity, PaipaiUgcRecordActivity::class.java)
            // Only keys present in the options become extras; absent keys add nothing to the
            // intent.
            recordOptions?.let { options ->
                if (options.hasKey("maxDuration")) {
                    intent.putExtra(PaipaiUgcRecordActivity.EXTRA_MAX_DURATION, options.getInt("maxDuration"))
                }
                if (options.hasKey("minDuration")) {
                    intent.putExtra(PaipaiUgcRecordActivity.EXTRA_MIN_DURATION, options.getInt("minDuration"))
                }
                if (options.hasKey("beautyLevel")) {
                    intent.putExtra(PaipaiUgcRecordActivity.EXTRA_BEAUTY_LEVEL, options.getInt("beautyLevel"))
                }
                if (options.hasKey("whitenLevel")) {
                    intent.putExtra(PaipaiUgcRecordActivity.EXTRA_WHITEN_LEVEL, options.getInt("whitenLevel"))
                }
                if (options.hasKey("challengeId")) {
                    intent.putExtra(PaipaiUgcRecordActivity.EXTRA_CHALLENGE_ID, options.getString("challengeId"))
                }
            }
            activity.startActivityForResult(intent, REQUEST_CODE_RECORD)
        }.isSuccess
    }

    private fun tryLaunchTencentRecorder(activity: Activity): Boolean {
        if (tryLaunchTencentRecorderExplicit(activity)) {
            return true
        }
        return tryLaunchTencentRecorderViaARouter(activity)
    }

    /**
     * Forwards only challengeId and beautyLevel, under their option names, for the explicit
     * launch; the ARouter path sets the same two keys on its postcard.
     */
    private fun applyRecorderExtrasToIntent(intent: Intent) {
        recordOptions?.let { options ->
            if (options.hasKey("challengeId")) {
                intent.putExtra("challengeId", options.getString("challengeId"))
            }
            if (options.hasKey("beautyLevel")) {
                intent.putExtra("beautyLevel", options.getInt("beautyLevel"))
            }
        }
    }

    /** 显式启动腾讯录制页面。 */
    private fun tryLaunchTencentRecorderExplicit(activity: Activity): Boolean {
        return runCatching {
            // The class is looked up by name at run time, so when it is absent, forName throws and
            // the method returns false.
            val clazz = Class.forName(
                "com.tencent.qcloud.xiaoshipin.videorecord.TCVideoRecordActivity",
            )
            val intent = Intent(activity, clazz)
            applyRecorderExtrasToIntent(intent)
            activity.startActivityForResult(intent, REQUEST_CODE_RECORD)
        }.isSuccess
    }

    /** 通过反射调用 ARouter 路由启动腾讯录制页面。 */
    private fun tryLaunchTencentRecorderViaARouter(activity: Activity): Boolean {
        // ARouter is reached only through reflection, so the module needs no compile-time
        // dependency on it; a missing class or method, a failing invoke or a null postcard ends in
        // the catch and returns false.
        return try {
            val aRouterClass = Class.forName("com.alibaba.android.arouter.launcher.ARouter")
            val instance = aRouterClass.getDeclaredMethod("getInstance").invoke(null)
            val buildMethod = aRouterClass.getDeclaredMethod("build", String::class.java)
            val postcard = buildMethod.invoke(instance, ROUTE_TX_RECORD)

            recordOptions?.let { options ->
                if (options.hasKey("challengeId")) {
                    // getDeclaredMethod only finds methods declared on the postcard's own runtime
                    // class, not inherited ones.
                    postcard!!::class.java
                        .getDeclaredMethod("withString", String::class.java, String::class.java)
                        .invoke(postcard, "challengeId", options.getString("challengeId"))
                }
                if (options.hasKey("beautyLevel")) {
                    postcard!!::class.java
                        .getDeclaredMethod("withInt", String::class.java, Int::class.javaPrimitiveType)
                        .invoke(postcard, "beautyLevel", options.getInt("beautyLevel"))
                }
            }

            // Passing REQUEST_CODE_RECORD lets onActivityResult accept the result of this route.
            postcard!!::class.java
                .getDeclaredMethod("navigation", Activity::class.java, Int::class.javaPrimitiveType)
                .invoke(postcard, activity, REQUEST_CODE_RECORD)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun launchSystemCamera(activity: Activity) {
        // Clearing first keeps a file or Uri from an earlier launch from being read for this one.
        pendingVideoUri = null
        pendingVideoFile = null

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Without a maxDuration option the limit is 60; EXTRA_DURATION_LIMIT is measured in
        // seconds.
        val maxDuration = recordOptions?.let { options ->
            if (options.hasKey("maxDuration")) options.getInt("maxDuration") else null
        } ?: 60
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
        // For EXTRA_VIDEO_QUALITY, 1 asks for high quality and 0 for low.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)

        val outputFile = createVideoOutputFile(activity)
        // The file is remembered even when no Uri can be built, because onActivityResult checks it
        // for content either way.
        pendingVideoFile = outputFile
        val outputUri = buildVideoOutputUri(activity, outputFile)
        // Without a Uri, no EXTRA_OUTPUT is set and the path must come from the result data
        // instead.
        if (outputUri != null) {
            pendingVideoUri = outputUri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        // resolveActivity returns null when no app is found for the capture intent, and then the
        // promise is rejected at once.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_RECORD)
        } else {
            recordingPromise?.reject(
                "E_NO_CAMERA_APP",
                "未找到相机应用，请检查是否已安装系统相机",
            )
            recordingPromise = null
            pendingVideoUri = null
            pendingVideoFile = null
        }
    }

    private fun createVideoOutputFile(activity: Activity): File {
        // mkdirs is harmless when the folder exists; each name comes from the current time in
        // milliseconds.
        val dir = File(activity.cacheDir, "paipai").apply { mkdirs() }
        return File(dir, "record_${System.currentTimeMillis()}.mp4")
    }

    /**
     * The authority is the package name plus .paipai.fileprovider; getUriForFile throws when no
     * provider with that authority covers the file, and this returns null instead.
     */
    private fun buildVideoOutputUri(activity: Activity, file: File): Uri? {
        return try {
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.paipai.fileprovider",
                file,
            )
        } catch (_: Exception) {
            null
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        if (requestCode != REQUEST_CODE_RECORD) {
            return
        }

        // With no pending promise, the request was already settled, for example by the relay, and
        // the result is dropped; the pending output fields are then left as they are.
        val promise = recordingPromise ?: return
        val outputUri = pendingVideoUri
        val outputFile = pendingVideoFile
        // Cleared before branching, so each outcome below consumes the pending output once.
        pendingVideoUri = null
        pendingVideoFile = null

        // Any non-OK code is reported as a user cancel, and the relay is cleared so its callbacks
        // cannot fire later.
        if (resultCode != Activity.RESULT_OK) {
            promise.reject("E_CANCELLED", "用户取消了录制")
            recordingPromise = null
            PaipaiUgcResultRelay.clearCallbacks()
            return
        }

        // A null Intent is rejected here unless the camera wrote the video into the output file,
        // as many camera apps do without returning any result data.
        if (data == null && outputFile?.let { it.exists() && it.length() > 0L } != true) {
            promise.reject("E_NO_VIDEO", "未获取到录制视频路径")
            recordingPromise = null
            PaipaiUgcResultRelay.clearCallbacks()
            return
        }

        // A missing Intent is replaced by an empty one, so only the output file can then supply
        // the path.
        resolveRecordingPromise(data ?: Intent(), promise, outputUri, outputFile)
    }

    private fun resolveRecordingPromise(
        data: Intent,
        promise: Promise? = recordingPromise,
        outputUri: Uri? = null,
        outputFile: File? = null,
    ) {
        // The default argument lets the relay success callback, which passes only data, settle the
        // stored promise.
        promise ?: return
        // Cleared before the path lookup, so even a failed lookup below leaves nothing pending.
        recordingPromise = null
        PaipaiUgcResultRelay.clearCallbacks()

        val videoPath = extractRecordedVideoPath(data, outputUri, outputFile)
        if (videoPath.isNullOrBlank()) {
            promise.reject("E_NO_VIDEO", "未获取到录制视频路径")
            return
        }

        val result = WritableNativeMap().apply {
            putString("videoPath", videoPath)
            extractRecordedThumbPath(data)?.let { putString("thumbPath", it) }
            // duration is added only when positive, because 0 means no duration was found.
            extractRecordedDurationSec(data).takeIf { it > 0 }?.let { putInt("duration", it) }
        }
        promise.resolve(result)
    }

    /**
     * 依次从本地输出文件、result extra、result data 或输出 Uri 中取录制视频路径。
     */
    private fun extractRecordedVideoPath(
        data: Intent?,
        outputUri: Uri?,
        outputFile: File?,
    ): String? {
        // 优先使用已写入内容的本地输出文件。
        outputFile?.takeIf { it.exists() && it.length() > 0L }?.absolutePath?.let { return it }

        // With no data and no Uri there are no extras or Uri left to read.
        if (data == null && outputUri == null) {
            return null
        }

        // Keys are tried in order, the module recorder's key first, and the first non-blank value
        // is returned.
        sequenceOf(
            PaipaiUgcRecordActivity.RESULT_VIDEO_PATH,
            EXTRA_UGC_VIDEO_PATH,
        ).forEach { key ->
            data?.getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { return it }
        }

        // result data 无 Uri 时回退到 EXTRA_OUTPUT 指定的 Uri。
        val uri = data?.data ?: outputUri ?: return null
        // Example: a Uri whose query gives a _data value returns that value; otherwise uri.path is
        // returned.
        return resolveUriToPath(uri) ?: uri.path
    }

    /** 从 result extra 中取封面路径。 */
    private fun extractRecordedThumbPath(data: Intent?): String? {
        if (data == null) return null
        // Same first-wins order as the video path, with the module's key first and then two
        // spellings of the cover key.
        sequenceOf(
            PaipaiUgcRecordActivity.RESULT_THUMB_PATH,
            EXTRA_UGC_COVER_PATH,
            "coverPath",
        ).forEach { key ->
            data.getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    private fun extractRecordedDurationSec(data: Intent?): Int {
        if (data == null) return 0
        // Only the module recorder's duration key is read; zero or negative values give 0, which
        // the caller leaves out.
        val fromExtra = data.getIntExtra(PaipaiUgcRecordActivity.RESULT_DURATION, 0)
        if (fromExtra > 0) return fromExtra
        return 0
    }

    private fun resolveUriToPath(uri: Uri): String? {
        return try {
            // Queries the DATA column; a null or empty cursor falls back to uri.path, as does any
            // exception such as a missing column.
            reactContext.contentResolver.query(
                uri,
                arrayOf(MediaStore.Video.Media.DATA),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                } else {
                    null
                }
            } ?: uri.path
        } catch (_: Exception) {
            uri.path
        }
    }

    /**
     * Required by ActivityEventListener; new intents do not affect recording.
     */
    override fun onNewIntent(intent: Intent) {
        // no-op
    }
}
