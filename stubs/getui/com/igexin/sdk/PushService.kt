// Stand-in for the Getui push SDK's PushService (Getui is not served here): the service the SDK
// keeps running to hold the push server's connection. Here that connection is one entry point,
// receiveTransmit, through which a transmit message from the push server reaches the device.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTTransmitMessage

open class PushService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  companion object {
    /**
     * A transmit message from the push server. It reaches the registered intent service only when
     * the SDK was initialised on this device and push is on; returns whether it was delivered.
     */
    @JvmStatic
    fun receiveTransmit(context: Context, payload: ByteArray): Boolean {
      val app = context.applicationContext
      val manager = PushManager.getInstance()
      if (manager.getClientid(app) == null || !manager.isPushOn(app)) {
        return false
      }
      return manager.deliver(app, GTIntentService.TYPE_TRANSMIT, GTTransmitMessage(payload))
    }
  }
}
