package com.quavavio.tradejournal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Muted text, readable on both the dark and the light theme. */
val MUT = Color(0xFF8B94A3)

data class MeResp(val user: String, val role: String, val bot: Boolean)

@Composable
fun JournalTheme(darkTheme: Boolean, content: @Composable () -> Unit) =
    MaterialTheme(if (darkTheme) darkColorScheme(background = Color(0xFF0E1116), surface = Color(0xFF0E1116)) else lightColorScheme()) {
        Surface(Modifier.fillMaxSize(), content = content)
    }

@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("Trade Journal", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("User") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button({
            scope.launch {
                try {
                    val r = Api.call("login", body = JSONObject().put("user", user.trim()).put("pass", pass))
                    if (!r.optBoolean("ok")) { err = r.optString("error", "Login failed"); return@launch }
                    Prefs.saveLogin(ctx, r.getString("token"), r.getString("user"), r.getString("role"))
                    Api.token = r.getString("token")
                    onLogin()
                } catch (e: Exception) { err = "No connection" }
            }
        }, Modifier.fillMaxWidth()) { Text("Log in") }
        if (err.isNotEmpty()) Text(err, color = MaterialTheme.colorScheme.error)
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) =
    Row(modifier.toggleable(on, onValueChange = onChange), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(label); Switch(on, null)
    }

/** The logged-in shell: account line, theme and bot switches, Log out, then the tabs. */
@Composable
fun App(me: MutableState<MeResp?>, dark: MutableState<Boolean>, botOn: MutableState<Boolean>, onLogout: () -> Unit, onToken: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            val r = Api.call("me")
            me.value = MeResp(r.getString("user"), r.getString("role"), r.optBoolean("bot"))
            botOn.value = r.optBoolean("bot")
            r.optString("token").takeIf { it.isNotEmpty() }?.let(onToken)
        } catch (e: AuthException) { onLogout() } catch (e: Exception) { }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Text(me.value?.let { "${it.user} · ${it.role}" } ?: "…", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            SwitchRow(if (dark.value) "Dark" else "Light", dark.value, { on ->
                dark.value = on
                Prefs.prefs(ctx).edit().putString("theme", if (on) "dark" else "light").apply()
            })
            TextButton(onLogout) { Text("Log out") }
        }
        SwitchRow("Scanner bot", botOn.value, { on ->
            scope.launch {
                try {
                    val r = Api.call("bot", body = JSONObject().put("on", on))
                    if (r.optBoolean("ok")) botOn.value = r.optBoolean("bot")
                } catch (e: AuthException) { onLogout() } catch (e: Exception) { }
            }
        }, Modifier.padding(horizontal = 12.dp))
        MainShell(onLogout)
    }
}

@Composable
fun MainShell(onLogout: () -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        UpdateBar()
        TabRow(tab) {
            listOf("Markets", "Journal", "Signals").forEachIndexed { i, name ->
                Tab(tab == i, { tab = i }, text = { Text(name) })
            }
        }
        when (tab) {
            0 -> MarketsTab(onLogout)
            1 -> JournalTab(onLogout)
            else -> SignalsTab(onLogout)
        }
    }
}
