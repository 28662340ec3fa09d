package com.quavavio.tradejournal

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun Root() {
    val ctx = LocalContext.current
    // Starts logged in when a stored token exists.
    var loggedIn by remember { mutableStateOf(Prefs.token(ctx) != null) }

    // request notification permission (Android 13+) once we're logged in
    val askNotif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on loggedIn, so this reruns on every change; it acts only on true, so each fresh login
    // asks again and re-registers push.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            if (Build.VERSION.SDK_INT >= 33) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            Push.register(ctx)
        }
    }

    if (loggedIn) {
        // Api.token is reset too, so later calls don't send the old token.
        MainShell(onLogout = { Prefs.clear(ctx); Api.token = null; loggedIn = false })
    } else {
        LoginScreen(onLogin = { loggedIn = true })
    }
}
