/*
 * Stand-in for the Firebase messaging client, whose backend can't be reached here: only the members
 * that Push and PushService call. FirebaseMessaging issues this device's token and hands it to the
 * success listener; Start's push step delivers a RemoteMessage to PushService as the client would.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token = Task(deviceToken)

    class Task<T>(private val value: T) {
        fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = also { listener(value) }
    }

    companion object {
        private val deviceToken = UUID.randomUUID().toString()
        fun getInstance() = FirebaseMessaging()
    }
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
