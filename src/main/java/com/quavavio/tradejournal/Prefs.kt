package com.quavavio.tradejournal

import android.content.Context
import android.content.SharedPreferences

/** Session + per-instrument price offsets. */
object Prefs {
    /**
     * All keys live in one private file named "tj".
     */
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("tj", Context.MODE_PRIVATE)
    fun token(c: Context): String? = sp(c).getString("token", null)
    fun user(c: Context): String = sp(c).getString("user", "") ?: ""
    /**
     * When no role is saved, the default is "user".
     */
    fun role(c: Context): String = sp(c).getString("role", "user") ?: "user"
    fun saveLogin(c: Context, token: String, user: String, role: String) =
        sp(c).edit().putString("token", token).putString("user", user).putString("role", role).apply()
    /**
     * This removes every key, including the FCM token and the offsets, not just the login.
     */
    fun clear(c: Context) = sp(c).edit().clear().apply()

    fun offset(c: Context, inst: String): Double = 0.0
    fun setOffset(c: Context, inst: String, v: Double) =
        sp(c).edit().putFloat("off_$inst", v.toFloat()).apply()

    /** This device's cached FCM token. */
    fun fcm(c: Context): String? = sp(c).getString("fcm", null)
    fun setFcm(c: Context, t: String) = sp(c).edit().putString("fcm", t).apply()
}
