/*
 * Opens a link inside WeChat from JavaScript. openUrlInWeChat trims and validates the link, checks
 * that WECHAT_PKG is installed, asks buildStrategies for an ordered list of Intents, and passes
 * each one to startActivity until one launches. The first launch that throws nothing resolves the
 * promise with true. Each failed attempt adds a message to a list, and if every attempt fails the
 * promise rejects with those messages joined by "; ".
 */
package com.nordario.weixin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.net.URISyntaxException

/**
 * JS 方法：openUrlInWeChat(url)
 * 行为：
 *  1) 未安装微信 -> 提示
 *  2) 按顺序尝试多种策略，任何一步 **startActivity 未抛异常** 即视为成功
 *  3) 全部失败 -> reject（附带每条失败原因，便于排查）
 */
class RNWeixinArticleModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun openUrlInWeChat(url: String, promise: Promise) {
    val targetUrl = url.trim()
    if (targetUrl.isEmpty()) {
      promise.reject("E_INVALID_URL", "链接为空")
      return
    }
    // If the package manager lookup throws NameNotFoundException, WeChat counts as not installed
    // and no Intent is tried.
    if (!isWeChatInstalled()) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "尚未安装微信")
      return
    }

    // A link that cannot be parsed into an Intent rejects instead of leaving the promise open.
    val attempts = try {
      buildStrategies(targetUrl)
    } catch (e: Exception) {
      promise.reject("E_INVALID_URL", e.message ?: "链接无法解析")
      return
    }
    val fails = mutableListOf<String>()

    // 逐个尝试，一旦 startActivity 没抛异常，视为成功
    for (intent in attempts) {
      try {
        startActivity(intent)
        promise.resolve(true)
        return
      } catch (e: ActivityNotFoundException) {
        fails += "ActivityNotFound: ${e.message}"
      } catch (e: Exception) {
        // A failure other than ActivityNotFoundException, such as a SecurityException from the
        // target, is recorded by its class name when it carries no message.
        fails += (e.message ?: e.javaClass.simpleName)
      }
    }

    promise.reject(
      "E_OPEN_WECHAT",
      if (fails.isEmpty()) "打开微信失败" else fails.joinToString(separator = "; ")
    )
  }

  // ----------------- 内部工具 -----------------

  private fun isWeChatInstalled(): Boolean = try {
    reactContext.packageManager.getPackageInfo(WECHAT_PKG, 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  /**
   * 构造要尝试的 Intent 列表（数组“短路返回”：只要其中一个 startActivity 不抛异常就停止后续尝试）
   */
  @Throws(URISyntaxException::class)
  private fun buildStrategies(url: String): List<Intent> {
    val list = mutableListOf<Intent>()
    // The prefix, matched ignoring case, picks the list: weixin:, intent: and any other scheme
    // each give one Intent, while http(s) gives two, the WeChat-bound VIEW first and the rebuilt
    // intent URI second.
    when {
      // 官方 Scheme：若不可用会抛 ActivityNotFound
      url.startsWith("weixin:", ignoreCase = true) -> {
        list += Intent(Intent.ACTION_VIEW, Uri.parse(url))
      }

      // intent:// 链接：交给系统解析（含 package/scheme/data），只能打开可从浏览器打开的页面
      url.startsWith("intent:", ignoreCase = true) -> {
        list += Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
          addCategory(Intent.CATEGORY_BROWSABLE)
          component = null
          selector = null
        }
      }

      // 普通 http/https：先直接 VIEW 交给微信；再尝试构造 intent://…#Intent;package=com.tencent.mm…
      url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) -> {
        // ① 直接 VIEW（打开微信后由微信负责跳转）
        list += viewInWeChat(url)
        val noScheme = url.replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
        val intentUrl = "intent://$noScheme#Intent;scheme=https;package=$WECHAT_PKG;end"
        val parsed = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
        // Sets the package again on the parsed Intent, so this attempt can only resolve inside
        // WECHAT_PKG.
        parsed.`package` = WECHAT_PKG
        list += parsed
      }

      else -> {
        // 其他自定义 Scheme 以 VIEW 交给系统处理
        list += Intent(Intent.ACTION_VIEW, Uri.parse(url))
      }
    }

    return list
  }

  private fun viewInWeChat(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
    // 显式限定微信
    `package` = WECHAT_PKG
  }

  private fun startActivity(intent: Intent) {
    // Adds FLAG_ACTIVITY_NEW_TASK to the passed Intent itself, so the Intent held in the strategy
    // list is changed in place. The flag is needed when no Activity is current and the launch goes
    // through reactContext.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val act: Activity? = reactContext.currentActivity
    if (act != null) act.startActivity(intent) else reactContext.startActivity(intent)
  }

  companion object {
    const val NAME = "RNWeixinArticle"

    private const val WECHAT_PKG = "com.tencent.mm"
  }
}
