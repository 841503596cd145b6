// Stand-in for the Getui push SDK's message types (Getui is not served here), with the members
// the app reads.
package com.igexin.sdk.message

import java.io.Serializable

/** A transmit (pass-through) message: the push server's payload, handed over untouched. */
class GTTransmitMessage(val payload: ByteArray?) : Serializable

/** A notification-type message, shown by the SDK itself. */
class GTNotificationMessage(val title: String?) : Serializable

/** The result of an SDK command such as setting a tag. */
class GTCmdMessage : Serializable
