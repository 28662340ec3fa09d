/*
 * Starts the app. It loads the saved token into Api, then shows either the login screen or the
 * main shell through Root. Login state, theme choice, the user record and a bot flag are kept as
 * Compose state in onCreate and passed down. Root asks for notification permission and registers
 * push each time the user becomes logged in.
 */
package com.quavavio.tradejournal

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Push.ensureChannel(this)
        // The token is read before setContent so the first frame already knows whether the user is
        // logged in.
        Api.token = Prefs.token(this)
        setContent {
            val context = LocalContext.current
            val logged = remember { mutableStateOf(Api.token != null) }
            // Any stored theme other than "light" counts as dark.
            val dark = remember { mutableStateOf(Prefs.theme(context) != "light") }
            val chromeDark = isSystemInDarkTheme()
            val me = remember { mutableStateOf<MeResp?>(null) }
            val botOn = remember { mutableStateOf(true) }

            // The user's theme applies only after login; the login screen follows the system
            // setting.
            JournalTheme(darkTheme = if (logged.value) dark.value else chromeDark) {
                Root(logged.value, onLogin = { logged.value = true }) {
                    // Logout clears preferences and the in-memory token. The trailing lambda
                    // stores a new token both in Api and under the "token" key, then marks the
                    // user as logged in.
                    App(me, dark, botOn, onLogout = { Prefs.clear(context); Api.token = null; logged.value = false }) { token ->
                        Api.token = token; Prefs.prefs(context).edit().putString("token", token).apply()
                        logged.value = true
                    }
                }
            }
        }
    }
}

@Composable
fun Root(loggedIn: Boolean, onLogin: () -> Unit, shell: @Composable () -> Unit) {
    val ctx = LocalContext.current

    // request notification permission (Android 13+) once we're logged in
    val askNotif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on loggedIn, so this runs again on every change and acts only on the switch to true.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            if (Build.VERSION.SDK_INT >= 33) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            Push.register(ctx)
        }
    }

    if (loggedIn) {
        shell()
    } else {
        LoginScreen(onLogin = onLogin)
    }
}
