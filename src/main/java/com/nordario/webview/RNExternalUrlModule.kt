package com.nordario.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 对外暴露的 NativeModule：openUrl(url)
 * 行为：先打开指定 URL；若失败再尝试 intent:// 的 S.browser_fallback_url。
 *
 * 说明：
 * - 支持普通 http(s)、intent:// 和 tel:// 等 Scheme。
 * - 使用 parseUri + ActivityNotFoundException 兜底，提升复杂 Intent 的兼容性。
 */
class RNExternalUrlModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /**
   * 唯一对外方法：传入链接，尝试用系统处理并（必要时）跳转到 browser_fallback_url
   */
  @ReactMethod
  fun openUrl(url: String, promise: Promise) {
    val targetUrl = url.trim()
    if (targetUrl.isEmpty()) {
      promise.reject("E_INVALID_URL", "链接为空")
      return
    }

    try {
      openExternal(targetUrl)
      promise.resolve(true)
    } catch (e: ActivityNotFoundException) {
      // 没有可处理该 Intent 的应用：直接拒绝（intent 场景已在 openExternal 内部兜底过 fallback）
      promise.reject("E_NOT_FOUND", e.message ?: "无法打开链接")
    } catch (e: Exception) {
      promise.reject("E_OPEN_URL", e.message ?: "打开失败")
    }
  }

  // ===== 内部实现 =====

  /**
   * 尝试以正确的 Intent 打开链接。
   * - 支持普通 URL（VIEW）、intent:// URL（parseUri）以及 tel:// 等特殊 Scheme。
   * - 在启动失败后会尝试读取 browser_fallback_url。
   */
  private fun openExternal(url: String) {
    // 优劣势：
    // + 使用 parseUri/ VIEW 辅助函数，兼容普通 URL 与 intent://，减少手动判断。
    // + 直接复用 ActivityNotFoundException 链，无需额外 resolveActivity 检查。
    // - 若 URI 结构不合法仍会抛异常，需要调用方处理。
    val intent = buildIntent(url) ?: throw ActivityNotFoundException("无法解析链接")

    try {
      startActivity(intent)
      return
    } catch (e: ActivityNotFoundException) {
      val fallback = intent.getStringExtra("browser_fallback_url")
        ?: extractBrowserFallbackUrl(url)

      if (!fallback.isNullOrBlank()) {
        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
        startActivity(fallbackIntent)
        return
      }
      throw e
    }
  }

  /**
   * 根据传入 URL 构建启动 Intent。
   * - 支持 intent://（parseUri）与常见的 tel://、普通 https:// 。
   * - 解析失败时返回 null，由调用方抛出统一异常。
   */
  private fun buildIntent(url: String): Intent? = try {
    when {
      // An intent: link may reach only activities that a browser may open, never a named component.
      url.startsWith("intent:", ignoreCase = true) -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        component = null
        selector = null
      }
      url.startsWith("tel:", ignoreCase = true) -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
      else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }
  } catch (_: Exception) {
    null
  }

  /**
   * 从 intent:// 字符串中提取 S.browser_fallback_url= 的值并 URL decode。
   * 解码失败时返回原始值。
   */
  private fun extractBrowserFallbackUrl(intentUrl: String): String? {
    val pattern = Regex("S\\.browser_fallback_url=([^;]+)", RegexOption.IGNORE_CASE)
    val rawValue = pattern.find(intentUrl)?.groupValues?.getOrNull(1) ?: return null
    return try {
      Uri.decode(rawValue)
    } catch (_: Exception) {
      rawValue
    }
  }

  /** 统一启动 Activity：优先用 currentActivity，否则回退到 app context；均加 NEW_TASK 标志。 */
  private fun startActivity(intent: Intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val act: Activity? = reactContext.currentActivity
    if (act != null) act.startActivity(intent) else reactContext.startActivity(intent)
  }

  companion object {
    const val NAME = "RNExternalUrl"
  }
}
