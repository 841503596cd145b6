// Stand-in for iFlytek MSC's SpeechUtility (the MSC SDK is not served here): the process-wide
// login to the speech cloud, made from "key=value" parameters, whose app id the cloud checks.
package com.iflytek.cloud

import android.content.Context

class SpeechUtility private constructor(val appId: String) {

    /**
     * The cloud's key check for this app id. Like the licence server it stands in for, it grants
     * no key this build could present, so every app id is refused.
     */
    internal fun checkAppId(): Int = if (appId.isBlank()) ERROR_NO_APPID else ERROR_APPID_REFUSED

    companion object {
        /** Codes this stand-in reports: no app id given, and an app id the cloud refused. */
        internal const val ERROR_NO_APPID = 10111
        internal const val ERROR_APPID_REFUSED = 11210

        @Volatile
        internal var utility: SpeechUtility? = null
            private set

        /** Parses "appid=...,other=..." and logs in with that app id. */
        @JvmStatic
        fun createUtility(context: Context, params: String): SpeechUtility {
            val appId =
                params.split(",").map { it.split("=", limit = 2) }
                    .firstOrNull { it.size == 2 && it[0].trim() == "appid" }?.get(1)?.trim().orEmpty()
            return SpeechUtility(appId).also { utility = it }
        }
    }
}
