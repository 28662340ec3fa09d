/*
 * Keeps the login session, theme, per-instrument price offsets and cached FCM token in one private
 * SharedPreferences file. Every getter reads the stored value afresh, and every setter writes
 * asynchronously with apply.
 */
package com.quavavio.tradejournal

import android.content.Context
import android.content.SharedPreferences

/** Session + per-instrument price offsets. */
object Prefs {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("tj", Context.MODE_PRIVATE)
    fun theme(c: Context): String? = prefs(c).getString("theme", null)
    fun token(c: Context): String? = prefs(c).getString("token", null)
    fun user(c: Context): String = prefs(c).getString("user", "") ?: ""
    /**
     * A missing role reads as "user".
     */
    fun role(c: Context): String = prefs(c).getString("role", "user") ?: "user"
    fun saveLogin(c: Context, token: String, user: String, role: String) =
        prefs(c).edit().putString("token", token).putString("user", user).putString("role", role).apply()
    /**
     * Removes every key, including offsets, theme and the FCM token, not just the login.
     */
    fun clear(c: Context) = prefs(c).edit().clear().apply()

    /**
     * Offsets are stored as floats, so the value read back keeps only float precision.
     */
    fun offset(c: Context, inst: String): Double = prefs(c).getFloat("off_$inst", 0f).toDouble()
    fun setOffset(c: Context, inst: String, v: Double) =
        prefs(c).edit().putFloat("off_$inst", v.toFloat()).apply()

    /** This device's cached FCM token. */
    fun fcm(c: Context): String? = prefs(c).getString("fcm", null)
    fun setFcm(c: Context, t: String) = prefs(c).edit().putString("fcm", t).apply()
}
