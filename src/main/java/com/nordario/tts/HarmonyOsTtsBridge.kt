/*
 * Works out whether the device runs HarmonyOS, which version and whether it behaves as a NEXT
 * runtime, and from that picks the TTS backend and an ordered list of synthesis engines. Detection
 * reads system properties and a vendor build class by reflection, and every lookup turns a failure
 * into an empty string, null or false rather than throwing. Results are memoised in volatile
 * fields, so later calls reuse the first reading. buildEngineCandidates joins these checks with
 * the list of installed TTS services, and openTtsInstallSettings is a separate helper for sending
 * the user to system settings.
 */
package com.nordario.tts

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * HarmonyOS 引擎桥接：
 * - HarmonyOS NEXT 运行时：优先系统 TTS（default 引擎 → 华为引擎 → 讯飞 → 其它）
 * - 其它系统：已安装的华为/讯飞/Google 引擎 → 其它已安装引擎 → default
 */
object HarmonyOsTtsBridge {

    private const val TAG = "HarmonyOsTtsBridge"

    const val SAFE_CHUNK_CHARS = 400

    /**
     * Null means not yet computed. Once set, the value is kept for the life of the process, so a
     * changed property is never re-read.
     */
    @Volatile
    private var harmonyOsCached: Boolean? = null

    @Volatile
    private var harmonyOsVersionDisplayCached: String? = null

    @Volatile
    private var harmonyOsVersionMajorCached: Int? = null

    @Volatile
    private var harmonySdkApiVersionCached: Int? = null

    fun isHarmonyOs(context: Context): Boolean {
        // Context is used only in the log line. Detection itself ignores it.
        harmonyOsCached?.let { return it }
        val detected = detectHarmonyOs()
        // The cache must be written before logging, because isPureHarmonyNext calls back into
        // isHarmonyOs. With the cache set, that inner call returns at once instead of recursing.
        harmonyOsCached = detected
        if (detected) {
            Log.i(
                TAG,
                "HarmonyOS detected pkg=${context.packageName} os=${getHarmonyOsVersionMajor()}.x "
                    + "sdkApi=${getHarmonySdkApiVersion()} next=${isPureHarmonyNext(context)}"
            )
        }
        return detected
    }

    /** 华为/荣耀系 ROM（品牌或厂商含 huawei / honor） */
    fun isHuaweiFamilyDevice(): Boolean {
        val brand = Build.BRAND ?: ""
        val mfr = Build.MANUFACTURER ?: ""
        return brand.contains("huawei", ignoreCase = true) ||
            brand.contains("honor", ignoreCase = true) ||
            mfr.contains("huawei", ignoreCase = true) ||
            mfr.contains("honor", ignoreCase = true)
    }

    /** 原始系统展示串，如 5.1.0、6.0.2 */
    fun getHarmonyOsVersionDisplay(): String {
        harmonyOsVersionDisplayCached?.let { return it }
        val props = arrayOf(
            "ro.build.version.harmonyos",
            "ro.build.os.version",
            "const.product.software.version",
            "ro.comp.hl.product_base_version",
            "ro.build.display.id"
        )
        for (key in props) {
            // Properties are tried in order and the first one with a dotted version wins. A value
            // with no dot, such as "6", is skipped.
            val raw = getSystemProperty(key).trim()
            if (raw.isBlank()) continue
            val token = extractHarmonyVersionToken(raw)
            if (token != null) {
                harmonyOsVersionDisplayCached = token
                return token
            }
        }
        // An empty result is cached too, so a device with no readable version does not repeat
        // these reads on every call.
        harmonyOsVersionDisplayCached = ""
        return ""
    }

    /** 主版本号，如 5、6，无法识别为 0 */
    fun getHarmonyOsVersionMajor(): Int {
        harmonyOsVersionMajorCached?.let { return it }
        val namePropsForMajor = arrayOf(
            "ro.build.os.name",
            "ro.build.display.id",
            "ro.build.version.harmonyos"
        )
        for (key in namePropsForMajor) {
            // A NEXT marker in any of these properties fixes the major version at 5 before any
            // number is parsed.
            if (getSystemProperty(key).contains("NEXT", ignoreCase = true)) {
                harmonyOsVersionMajorCached = 5
                return 5
            }
        }
        parseVersionMajor(getHarmonyOsVersionDisplay())?.let { major ->
            harmonyOsVersionMajorCached = major
            return major
        }
        val props = arrayOf(
            "ro.build.version.harmonyos",
            "ro.build.os.version",
            "const.product.software.version",
            "ro.comp.hl.product_base_version"
        )
        for (key in props) {
            val major = parseVersionMajor(getSystemProperty(key)) ?: continue
            // Values from this fallback are accepted only when the major is 4 or more. For
            // example, "3.0.0" is passed over and "4.2.0" yields 4. If nothing qualifies, the
            // result is 0.
            if (major >= 4) {
                harmonyOsVersionMajorCached = major
                return major
            }
        }
        harmonyOsVersionMajorCached = 0
        return 0
    }

    /**
     * 华为系统 API 版本（HarmonyOS SDK level），如 12、15，无法识别为 0。
     */
    fun getHarmonySdkApiVersion(): Int {
        harmonySdkApiVersionCached?.let { return it }
        // The first property that gives a positive number wins. Otherwise the result is 0, and
        // that 0 is cached.
        val v = parseVersionMajor(getSystemProperty("hw_sc.build.os.apiversion"))
            ?: parseVersionMajor(getSystemProperty("persist.sys.ohc.apiversion"))
            ?: 0
        harmonySdkApiVersionCached = v
        return v
    }

    /** 等同于系统主版本号 */
    fun getHarmonyOsApiVersion(): Int = getHarmonyOsVersionMajor()

    fun isHarmonyOsVersionAtLeast(major: Int): Boolean = getHarmonyOsVersionMajor() >= major

    /** 纯血鸿蒙 NEXT：鸿蒙且主版本 ≥5 */
    fun isPureHarmonyNext(context: Context): Boolean =
        isHarmonyOs(context) && isHarmonyOsVersionAtLeast(5)

    /**
     * 真实 HarmonyOS NEXT 运行时：纯血鸿蒙 NEXT，或探测到 NEXT 兼容容器。
     */
    fun isHarmonyNextRuntime(context: Context): Boolean {
        if (isPureHarmonyNext(context)) return true
        return detectHarmonyNextCompatContainer(context)
    }

    /** 鸿蒙安卓应用层兼容：是鸿蒙但不是 NEXT 运行时 */
    fun isHarmonyAndroidCompatLayer(context: Context): Boolean =
        isHarmonyOs(context) &&
            !isHarmonyNextRuntime(context)

    /**
     * HarmonyOS 1.x～4.x（主版本 1～4）的安卓兼容层。
     * 优先按展示版本判断，无法解析时按主版本判断。
     */
    fun isHarmonyCompatLayerForTts(context: Context): Boolean {
        if (!isHarmonyOs(context)) return false
        val display = getHarmonyOsVersionDisplay()
        // The display string decides when it parses: a major of 1 to 4 gives true and 5 or more
        // gives false. Only an empty display falls through to getHarmonyOsVersionMajor, which may
        // report 5 from a NEXT marker.
        parseVersionMajor(display)?.let { major ->
            if (major in 1..4) return true
            if (major >= 5) return false
        }
        val major = getHarmonyOsVersionMajor()
        return major in 1..4
    }

    /**
     * 仅 MSC 设备：鸿蒙 NEXT 运行时，或非鸿蒙的华为/荣耀系设备；1.x～4.x 兼容层除外。
     */
    fun isMscOnlyDevice(context: Context): Boolean {
        // The 1.x to 4.x compat layer is checked first, so those devices never count as MSC-only,
        // even on a vendor-family brand.
        if (isHarmonyCompatLayerForTts(context)) return false
        if (isHarmonyOs(context)) {
            if (isHarmonyNextRuntime(context)) return true
            return false
        }
        // Reached only when the device is not HarmonyOS, so here the brand or manufacturer alone
        // decides.
        return isHuaweiFamilyDevice()
    }

    /**
     * 合成引擎候选顺序（null 表示系统 default 引擎）：
     * - HarmonyOS NEXT 运行时：default 优先
     * - 然后已安装的华为引擎 → 讯飞 / Google → 其它已安装引擎
     * - 最后保证包含 default
     */
    fun buildEngineCandidates(context: Context): List<String?> {
        val ordered = ArrayList<String?>()
        val installed = resolveInstalledEngines(context)
        val isNextRuntime = isHarmonyNextRuntime(context)

        if (isNextRuntime) {
            // Null stands for the system default engine, and on a NEXT runtime it goes first. The
            // resolved default engine name follows only if safeDefaultEngine returns one.
            ordered.add(null)
            safeDefaultEngine()?.let { name ->
                if (name !in ordered) ordered.add(name)
            }
            Log.i(
                TAG,
                "HarmonyOS ${getHarmonyOsVersionMajor()}.x engine order: default first installed=${installed.size}"
            )
        }

        val huaweiEnginePackages = listOf(
            "com.huawei.hiai",
            "com.huawei.hms.tts",
            "com.huawei.hms.ml.engine.tts",
            "com.huawei.android.tts",
            "com.huawei.vassistant",
            "com.huawei.hwddmp"
        )

        val xunfeiAndGoogleEnginePackages = listOf(
            "com.iflytek.speechsuite",
            "com.google.android.tts"
        )

        // Only packages that appear in the installed service list are added. Each check against
        // ordered prevents duplicates.
        for (pkg in huaweiEnginePackages) {
            if (pkg in installed) {
                if (pkg !in ordered) ordered.add(pkg)
            }
        }

        for (pkg in xunfeiAndGoogleEnginePackages) {
            if (pkg in installed && pkg !in ordered) ordered.add(pkg)
        }

        // Any remaining installed engines keep the order the package manager returned. Example on
        // a non-NEXT device with installed [com.google.android.tts, a.b]: the result is
        // [com.google.android.tts, a.b, null].
        for (pkg in installed) {
            if (pkg !in ordered) ordered.add(pkg)
        }

        // Null is always present, so callers can fall back to the default engine even when no
        // service resolved.
        if (null !in ordered) {
            ordered.add(null)
        }

        return ordered
    }

    /** 打开系统 TTS 安装/设置界面，依次尝试，成功一个即返回 */
    fun openTtsInstallSettings(context: Context): Boolean {
        val intents = listOf(
            Intent("android.speech.tts.engine.INSTALL_TTS_DATA"),
            Intent("com.android.settings.TTS_SETTINGS"),
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        )
        for (base in intents) {
            try {
                // Each base intent is copied with NEW_TASK added, because the context passed in
                // may not be an Activity. The loop stops at the first startActivity that does not
                // throw.
                val intent = Intent(base).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            } catch (e: Throwable) {
                Log.w(TAG, "openTtsInstallSettings failed action=${base.action}", e)
            }
        }
        return false
    }

    fun backendLabel(useSystemFallback: Boolean): String =
        if (useSystemFallback) "harmony_system_tts" else "iflytek_msc"

    /** NEXT 运行时允许不显式设置语言直接 speak */
    fun allowSpeakWithoutExplicitLanguage(context: Context): Boolean =
        isHarmonyNextRuntime(context)

    /**
     * NEXT 兼容容器探测：系统属性或指纹含 NEXT、展示版本与主版本不一致，或已安装卓易通。
     */
    private fun detectHarmonyNextCompatContainer(context: Context): Boolean {
        // Returns true on the first signal: NEXT in the display id, the OS name or the build
        // fingerprint, a remapped version, or the listed package being installed.
        val display = getSystemProperty("ro.build.display.id")
        if (display.contains("NEXT", ignoreCase = true)) return true
        if (getSystemProperty("ro.build.os.name").contains("NEXT", ignoreCase = true)) return true
        val fingerprint = Build.FINGERPRINT ?: ""
        if (fingerprint.contains("NEXT", ignoreCase = true)) return true
        // 展示版本 ≥5 而识别出的主版本 <5：视为版本号被重映射
        val reportedMajor = parseVersionMajor(display)
        // Example: a display id such as "5.0.0" gives 5, while getHarmonyOsVersionMajor resolved 4
        // from other properties, so the version is treated as remapped.
        if (isHarmonyOs(context) && reportedMajor != null && reportedMajor >= 5 &&
            getHarmonyOsVersionMajor() < 5
        ) {
            return true
        }
        if (isPackageInstalled(context, "com.huawei.zhuoyitong")) return true
        return false
    }

    /**
     * Any exception from the lookup, including not-found, counts as not installed.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Throwable) {
            false
        }

    private fun safeDefaultEngine(): String? {
        // Below API 31 no lookup is attempted and no default engine name is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // Any thrown error is logged and gives null. The result is then trimmed, and an empty name
        // becomes null, so callers see either a non-blank name or null.
        return try {
            TextToSpeech::class.java.getMethod("getDefaultEngine").invoke(null) as? String
        } catch (e: Throwable) {
            Log.w(TAG, "getDefaultEngine failed", e)
            null
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun resolveInstalledEngines(context: Context): List<String> {
        return try {
            val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
            // API 33 and above take the ResolveInfoFlags overload, while older versions use the
            // deprecated int-flag form.
            val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.queryIntentServices(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            // distinct keeps one entry per package even when a package exposes several TTS
            // services. On any failure the list is empty, and candidates then reduce to the
            // default engine.
            resolveInfos.mapNotNull { it.serviceInfo?.packageName }.distinct()
        } catch (e: Throwable) {
            Log.w(TAG, "resolveInstalledEngines failed", e)
            emptyList()
        }
    }

    private fun detectHarmonyOs(): Boolean {
        try {
            // The vendor build class is tried by reflection first. If it is absent or throws,
            // detection falls through to the property checks.
            val cls = Class.forName("com.huawei.system.BuildEx")
            val osBrand = cls.getMethod("getOsBrand").invoke(null) as? String
            if (!osBrand.isNullOrBlank() && osBrand.contains("harmony", ignoreCase = true)) {
                return true
            }
        } catch (_: Throwable) {
        }

        val props = arrayOf(
            "hw_sc.build.os.enable",
            "ro.build.os.enable",
            "ro.build.os.name",
            "ro.config.os_brand"
        )
        for (key in props) {
            val value = getSystemProperty(key)
            if (value.contains("harmony", ignoreCase = true)) return true
            // For the "enable" keys, a value of "1" or "true" counts as HarmonyOS. For the other
            // keys, only a value containing "harmony" counts.
            if (key.contains("enable", ignoreCase = true) &&
                (value == "1" || value.equals("true", ignoreCase = true))
            ) {
                return true
            }
        }
        return false
    }

    /** 从版本串解析主版本：5.1.0 -> 5 */
    private fun parseVersionMajor(raw: String): Int? {
        if (raw.isBlank()) return null
        // Every character other than a digit or a dot becomes a space, and the string is then
        // split. Tokens parsing to 0 are dropped. Example: "ALN-AL00 4.2.0" gives "00" (dropped)
        // and then 4.
        val parts = raw.replace(Regex("[^0-9.]"), " ").split(".", "_", "-", " ")
        return parts.mapNotNull { token ->
            token.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 }
        }.firstOrNull()
    }

    /** 从 "HarmonyOS-6.0.2" / "6.0.2" 提取展示用版本号 */
    private fun extractHarmonyVersionToken(raw: String): String? {
        // Takes the first two- or three-part dotted number. For example, "HarmonyOS-6.0.2" gives
        // "6.0.2".
        val regex = Regex("""(\d+\.\d+(?:\.\d+)?)""")
        return regex.find(raw)?.groupValues?.getOrNull(1)
    }

    private fun getSystemProperty(key: String): String {
        return try {
            // The hidden SystemProperties.get(key, default) is called by reflection with an empty
            // default. Missing and unreadable properties both come back as "".
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            (method.invoke(null, key, "") as? String).orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
}
