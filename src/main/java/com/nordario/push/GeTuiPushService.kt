/*
 * Gives the GeTui SDK an app-owned push service class, which PushManager.initialize receives.
 */
package com.nordario.push

import com.igexin.sdk.PushService

class GeTuiPushService : PushService()
