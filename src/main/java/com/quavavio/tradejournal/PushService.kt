/*
 * Turns each incoming Firebase message into a system notification on the Push channel, and tapping
 * it brings MainActivity forward. When the token rotates, it saves the new token and re-sends it
 * to the backend in the same way as Push.register.
 */
package com.quavavio.tradejournal

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Receives FCM messages and re-issues them as system notifications. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs.setFcm(this, token)
        Api.token = Prefs.token(this)
        if (Api.token != null) CoroutineScope(Dispatchers.IO).launch {
            try { Api.call("push", body = JSONObject().put("fcm", token)) } catch (_: Exception) {}
        }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // The channel must exist before notify, or Android 8 and later drops the notification.
        Push.ensureChannel(this)
        // The notification payload takes priority over the data keys, so a data-only message
        // without a title still shows "Trade signal".
        val title = m.notification?.title ?: m.data["title"] ?: "Trade signal"
        val body  = m.notification?.body  ?: m.data["body"]  ?: ""

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and newer Android requires FLAG_IMMUTABLE.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, Push.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id comes from the clock, so each message adds a new notification instead of
        // replacing the previous one.
        nm.notify(System.currentTimeMillis().toInt(), notif)
    }
}
