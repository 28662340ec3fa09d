package com.quavavio.tradejournal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Push.ensureChannel(this)
        // The token must be set before setContent, because logged reads it once.
        Api.setToken(Prefs.token(this))
        setContent {
            val context = LocalContext.current
            val logged = remember { mutableStateOf(Api.getToken() != null) }
            // Any stored theme other than "light", including none, counts as dark.
            val dark = remember { mutableStateOf(Prefs.theme(context) != "light") }
            val chromeDark = isSystemInDarkTheme()
            val me = remember { mutableStateOf<MeResp?>(null) }
            val botOn = remember { mutableStateOf(true) }

            // The saved theme applies only after login. The login screen follows the system
            // setting.
            JournalTheme(darkTheme = if (logged.value) dark.value else chromeDark) {
                if (!logged.value) LoginScreen { logged.value = true }
                else App(me, dark, botOn, onLogout = { Api.setToken(null); logged.value = false }) { token ->
                    Api.setToken(token); Prefs.prefs(context).edit().putString("token", token).apply()
                    logged.value = true
                }
            }
        }
    }
}
