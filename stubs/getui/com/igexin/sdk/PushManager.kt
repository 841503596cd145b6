// Stand-in for the Getui push SDK's PushManager (Getui is not served here). What the SDK keeps on
// the device lives in its own preferences: the client id (made once, at the first initialize),
// whether push is on, and the registered intent service. Callbacks reach that service as intents.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Process
import java.io.Serializable
import java.util.UUID

class PushManager private constructor() {

  fun initialize(context: Context, userServiceClass: Class<out Service>) {
    val app = context.applicationContext
    val prefs = prefs(app)
    if (prefs.getString(KEY_CID, null) == null) {
      prefs.edit().putString(KEY_CID, UUID.randomUUID().toString().replace("-", "")).apply()
    }
    app.startService(Intent(app, userServiceClass))
    handOverState(app)
  }

  fun registerPushIntentService(context: Context, intentServiceClass: Class<out GTIntentService>) {
    val app = context.applicationContext
    prefs(app).edit().putString(KEY_INTENT_SERVICE, intentServiceClass.name).apply()
    handOverState(app)
  }

  fun turnOnPush(context: Context) {
    setPushOn(context.applicationContext, true)
  }

  fun turnOffPush(context: Context) {
    setPushOn(context.applicationContext, false)
  }

  /** Null until the SDK was initialised on this device. */
  fun getClientid(context: Context): String? = prefs(context.applicationContext).getString(KEY_CID, null)

  private fun setPushOn(app: Context, on: Boolean) {
    prefs(app).edit().putBoolean(KEY_PUSH_ON, on).apply()
    deliver(app, GTIntentService.TYPE_ONLINE_STATE, on)
  }

  /** Once initialised and with an intent service: its service pid, client id and online state. */
  private fun handOverState(app: Context) {
    val cid = getClientid(app) ?: return
    deliver(app, GTIntentService.TYPE_SERVICE_PID, Process.myPid())
    deliver(app, GTIntentService.TYPE_CLIENT_ID, cid)
    deliver(app, GTIntentService.TYPE_ONLINE_STATE, isPushOn(app))
  }

  internal fun isPushOn(app: Context) = prefs(app).getBoolean(KEY_PUSH_ON, true)

  /** Starts the registered intent service with one callback; false when none is registered. */
  internal fun deliver(app: Context, type: Int, value: Serializable): Boolean {
    val name = prefs(app).getString(KEY_INTENT_SERVICE, null) ?: return false
    app.startService(
        Intent().setClassName(app, name)
            .putExtra(GTIntentService.EXTRA_TYPE, type)
            .putExtra(GTIntentService.EXTRA_VALUE, value))
    return true
  }

  private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  companion object {
    private const val PREFS = "getui_sdk"
    private const val KEY_CID = "clientId"
    private const val KEY_PUSH_ON = "pushOn"
    private const val KEY_INTENT_SERVICE = "intentService"

    private val instance = PushManager()

    @JvmStatic
    fun getInstance(): PushManager = instance
  }
}
