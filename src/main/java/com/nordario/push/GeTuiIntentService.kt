/*
 * Receives callbacks from the GeTui push SDK and turns each transmitted message into a local
 * Android notification. Most callbacks only log. onReceiveMessageData decodes the payload as UTF-8
 * text and passes it to addNotification. That method reads an optional JSON title and content,
 * forwards the raw payload to JavaScript through RNGetuiPushModule.emitPushShow, and posts a
 * notification. Tapping the notification opens MainActivity with the payload in the "data" extra.
 */
package com.nordario.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.nordario.MainActivity
import com.nordario.R
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import org.json.JSONObject

class GeTuiIntentService : GTIntentService() {

  override fun onReceiveServicePid(context: Context?, pid: Int) {
    Log.d(TAG, "onReceiveServicePid -> $pid")
  }

  override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
    // A null message or context ends the callback without a notification, and a null payload on
    // the next line does the same.
    if (msg == null || context == null) {
      return
    }
    val payloadBytes = msg.payload ?: return
    val payload = String(payloadBytes, Charsets.UTF_8)
    Log.d(TAG, "onReceiveMessageData payload=$payload")
    addNotification(context, payload, true)
  }

  override fun onReceiveClientId(context: Context?, clientid: String?) {
    Log.d(TAG, "onReceiveClientId -> $clientid")
  }

  override fun onReceiveOnlineState(context: Context?, online: Boolean) {
    Log.d(TAG, "onReceiveOnlineState -> ${if (online) "online" else "offline"}")
  }

  override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
    Log.d(TAG, "onReceiveCommandResult -> $cmdMessage")
  }

  override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {
    Log.d(TAG, "onNotificationMessageArrived -> ${message?.title}")
  }

  override fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?) {
    Log.d(TAG, "onNotificationMessageClicked -> ${message?.title}")
  }

  /**
   * Builds and posts one notification per call; emitShow controls whether JavaScript listeners
   * also receive a show event, and the one caller here passes true.
   */
  private fun addNotification(context: Context, message: String, emitShow: Boolean) {
    var title = "通知"
    var content = ""
    try {
      // Any parse failure, such as plain text or a JSON array, keeps the defaults; a JSON object
      // that lacks a title or content key falls back to the same defaults through optString.
      val json = JSONObject(message)
      title = json.optString("title", "通知")
      content = json.optString("content", "")
    } catch (_: Exception) {
      // 非 JSON 时保留默认标题与空内容
    }

    if (emitShow) {
      RNGetuiPushModule.emitPushShow(message)
    }

    // The mask keeps the low 28 bits of the clock, so the id is always a non-negative Int, for
    // example 0x18000001 becomes 0x8000001. The same id is the PendingIntent request code, so each
    // notification keeps its own intent and payload. Two messages in the same millisecond share an
    // id, and the second replaces the first.
    val notificationId = (System.currentTimeMillis() and 0xfffffff).toInt()
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      action = "android.intent.action.push"
      putExtra("data", message)
    }
    // Android 12 and later require an explicit mutability flag; FLAG_UPDATE_CURRENT replaces the
    // extras when a PendingIntent with the same request code already exists.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val contentIntent =
        PendingIntent.getActivity(context, notificationId, intent, pendingFlags)
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Channels exist only from API 26; re-creating a channel with the same id keeps a single
    // channel, so repeating this on every message does not add channels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(
          NotificationChannel("push_channel", "pushChannel", NotificationManager.IMPORTANCE_DEFAULT))
    }

    val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(context, "push_channel")
        } else {
          Notification.Builder(context)
        }

    builder
        .setWhen(System.currentTimeMillis())
        .setContentTitle(title)
        .setContentText(content)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setSmallIcon(R.mipmap.ic_launcher)

    notificationManager.notify(notificationId, builder.build())
  }

  companion object {
    private const val TAG = "intentSer"
  }
}
