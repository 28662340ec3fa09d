/*
 * Creates the high-importance channel that signal notifications post to. Fetches the Firebase
 * messaging token, stores it through Prefs, and sends it to the "push" endpoint when a session
 * token exists.
 */
package com.quavavio.tradejournal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** FCM registration + notification channel. */
object Push {
    const val CHANNEL = "signals"

    fun ensureChannel(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; later calls find it and do nothing.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Trade signals", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "BUY / SELL setups found by the scanner"
            nm.createNotificationChannel(ch)
        }
    }

    /** Get the FCM token and register it with the backend. */
    fun register(c: Context) {
        // The listener fires later, so it keeps the application context rather than a caller that
        // may have finished.
        val app = c.applicationContext
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Prefs.setFcm(app, token)
            Api.token = Prefs.token(app)
            // The FCM token is saved even without a session, but the upload runs on the IO
            // dispatcher only when one exists.
            if (Api.token != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    try { Api.call("push", body = JSONObject().put("fcm", token)) } catch (_: Exception) {}
                }
            }
        }
    }
}
