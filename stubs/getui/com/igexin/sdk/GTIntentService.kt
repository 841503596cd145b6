// Stand-in for the Getui push SDK's GTIntentService (Getui is not served here): the app's
// subclass, registered with PushManager.registerPushIntentService, receives the SDK's callbacks
// as intents and has them dispatched to these methods on the main thread. The stand-in has no
// commands (tags, aliases) and no notification-type messages, so it never calls
// onReceiveCommandResult or the notification callbacks.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.getIntExtra(EXTRA_TYPE, -1)) {
      TYPE_SERVICE_PID -> onReceiveServicePid(this, intent.getIntExtra(EXTRA_VALUE, 0))
      TYPE_CLIENT_ID -> onReceiveClientId(this, intent.getStringExtra(EXTRA_VALUE))
      TYPE_ONLINE_STATE -> onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_VALUE, false))
      TYPE_TRANSMIT -> onReceiveMessageData(this, transmitMessage(intent))
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  private fun transmitMessage(intent: Intent): GTTransmitMessage? =
      if (Build.VERSION.SDK_INT >= 33) {
        intent.getSerializableExtra(EXTRA_VALUE, GTTransmitMessage::class.java)
      } else {
        @Suppress("DEPRECATION") intent.getSerializableExtra(EXTRA_VALUE) as? GTTransmitMessage
      }

  abstract fun onReceiveServicePid(context: Context?, pid: Int)

  abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?)

  abstract fun onReceiveClientId(context: Context?, clientid: String?)

  abstract fun onReceiveOnlineState(context: Context?, online: Boolean)

  abstract fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?)

  abstract fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?)

  abstract fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?)

  companion object {
    const val EXTRA_TYPE = "com.igexin.sdk.callback.type"
    const val EXTRA_VALUE = "com.igexin.sdk.callback.value"
    const val TYPE_SERVICE_PID = 1
    const val TYPE_CLIENT_ID = 2
    const val TYPE_ONLINE_STATE = 3
    const val TYPE_TRANSMIT = 4
  }
}
