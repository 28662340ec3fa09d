package com.quavavio.tradejournal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** XAUUSD is matched to live spot; the other two are priced from futures. */
val MARKETS = listOf("XAUUSD", "NAS100", "US500")
private val TONES = mapOf("buy" to Color(0xFF2ECC8F), "sell" to Color(0xFFFF5D6C), "gold" to Color(0xFFE0B84F))

private fun JSONObject.list(key: String) = optJSONArray(key) ?: JSONArray()

/** POSTs the broker's price for the selected instrument; the server answers the offset. */
suspend fun submitPrice(v: Double, sel: MutableState<String>, err: MutableState<String>, offsetInput: MutableState<String>, reload: MutableIntState) {
    try {
        val r = Api.call("calibrate", body = JSONObject().put("inst", sel.value).put("price", v))
        if (r.optBoolean("ok")) { offsetInput.value = ""; reload.intValue++ } else err.value = r.optString("error", "Could not calibrate")
    } catch (e: Exception) { err.value = "No connection" }
}

@Composable
fun MarketsTab(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sel = remember { mutableStateOf(MARKETS[0]) }
    val tick = remember { mutableIntStateOf(0) }
    val reload = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf("") }
    var a15 by remember(sel.value) { mutableStateOf<Analysis?>(null) }
    var a30 by remember(sel.value) { mutableStateOf<Analysis?>(null) }
    LaunchedEffect(Unit) { while (true) { delay(60_000); tick.intValue++ } }
    LaunchedEffect(sel.value, tick.intValue, reload.intValue) {
        try {
            val q = "&inst=${sel.value}"
            val r15 = parseAnalysis(Api.call("analysis", "$q&tf=15m"))
            a30 = parseAnalysis(Api.call("analysis", "$q&tf=30m"))
            a15 = r15
            if (r15.ok) Prefs.setOffset(ctx, r15.inst, r15.offset)
            err.value = ""
        } catch (e: AuthException) { onLogout() } catch (e: Exception) { err.value = "No connection" }
    }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MARKETS.forEach { FilterChip(sel.value == it, { sel.value = it }, { Text(it) }) }
            }
        }
        item { MarketsScreenItem(sel, tick, a15, scope, err, reload)(this) }
        val v = verdictOf(a15, a30)
        item { Text(v.text, color = TONES[v.tone] ?: MUT, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        a15?.let { a ->
            item { CandleChart(a, a.offset) }
            items(storyOf(a, a.offset)) { (k, line) -> Text("$k: $line") }
        }
        if (err.value.isNotEmpty()) item { Text(err.value, color = TONES.getValue("sell")) }
    }
}

@Composable
fun JournalTab(onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    var trades by remember { mutableStateOf(listOf<Trade>()) }
    var settings by remember { mutableStateOf(parseSettings(JSONObject())) }
    var loads by remember { mutableIntStateOf(0) }
    // null: the list; a Trade: its form; NEW: the form for a new trade.
    var form by remember { mutableStateOf<Trade?>(null) }
    var err by remember { mutableStateOf("") }
    LaunchedEffect(loads) {
        try {
            val r = Api.call("trades")
            val a = r.list("trades")
            trades = List(a.length()) { parseTrade(a.getJSONObject(it)) }
            settings = parseSettings(r.optJSONObject("settings") ?: JSONObject())
            err = ""
        } catch (e: AuthException) { onLogout() } catch (e: Exception) { err = "No connection" }
    }
    form?.let { t ->
        TradeForm(t.takeIf { it !== NEW }, settings, scope, { form = null; loads++ }, onLogout)
        return
    }
    val s = settings
    val today = LocalDate.now(ZoneId.of(s.tz)).toString()
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Today ${money(trades.filter { it.date == today }.sumOf { it.pnl })} · goal ${money(s.goalMin)}–${money(s.goalMax)} · loss limit ${money(s.lossLimit)}",
                fontWeight = FontWeight.Bold)
        }
        item { Button({ form = NEW }) { Text("Add trade") } }
        if (err.isNotEmpty()) item { Text(err, color = TONES.getValue("sell")) }
        items(trades) { t ->
            Column(Modifier.fillMaxWidth().clickable { form = t }.padding(vertical = 4.dp)) {
                Text("${t.date}  ${t.instrument} ${t.side} ${t.tf}  ${money(t.pnl)}", fontWeight = FontWeight.Bold)
                Text("Confidence ${t.confidence}${if (t.confidence >= s.highConf) " ★" else ""}${if (t.rule) " · over goal" else ""}  ${t.notes}", color = MUT)
            }
        }
    }
}

private val NEW = Trade(0, "", "", "", "", null, null, 0.0, 3, false, "")

/** The trade form: today's defaults for a new trade (t null), filled with Delete for an existing one. */
@Composable
private fun TradeForm(t: Trade?, s: Settings, scope: CoroutineScope, onSaved: () -> Unit, onAuth: () -> Unit) {
    val dt = remember { mutableStateOf(t?.date ?: LocalDate.now(ZoneId.of(s.tz)).toString()) }
    val inst = remember { mutableStateOf(t?.instrument ?: MARKETS[0]) }
    val side = remember { mutableStateOf(t?.side ?: "BUY") }
    val tf = remember { mutableStateOf(t?.tf ?: "15m") }
    val entry = remember { mutableStateOf(t?.entry?.toString() ?: "") }
    val pnl = remember { mutableStateOf(t?.pnl?.toString() ?: "") }
    val conf = remember { mutableStateOf((t?.confidence ?: 3).toString()) }
    val notes = remember { mutableStateOf(t?.notes ?: "") }
    val override = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), Arrangement.spacedBy(6.dp)) {
        listOf(Triple("Date", dt, DateChangeHandler(dt)), Triple("Instrument", inst, InstrumentChangeHandler(inst)),
            Triple("Side", side, SideChangeHandler(side)), Triple("Timeframe", tf, TimeframeChangeHandler(tf)),
            Triple("Entry", entry, EntryChangeHandler(entry)), Triple("P&L", pnl, PnlChangeHandler(pnl)),
            Triple("Confidence", conf, ConfidenceChangeHandler(conf)), Triple("Notes", notes, NotesChangeHandler(notes)),
        ).forEach { (label, state, onChange) ->
            OutlinedTextField(state.value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = label != "Notes")
        }
        SwitchRow("Override loss limit", override.value, OverrideChangeHandler(override))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(TradeSaveClick(scope, busy, t, onSaved, onAuth, dt, inst, side, tf, pnl, conf, notes, override, entry, err),
                enabled = !busy.value) { Text(if (busy.value) "Saving…" else "Save") }
            if (t != null) OutlinedButton(TradeDeleteClick(scope, t, onSaved, onAuth, err)) { Text("Delete") }
            TextButton(onSaved) { Text("Cancel") }
        }
        if (err.value.isNotEmpty()) Text(err.value, color = TONES.getValue("sell"))
    }
}

@Composable
fun SignalsTab(onLogout: () -> Unit) {
    var signals by remember { mutableStateOf(listOf<Signal>()) }
    var err by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            val a = Api.call("signals").list("signals")
            signals = List(a.length()) { parseSignal(a.getJSONObject(it)) }
        } catch (e: AuthException) { onLogout() } catch (e: Exception) { err = "No connection" }
    }
    val time = SimpleDateFormat("MMM d HH:mm", Locale.US)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (err.isNotEmpty()) item { Text(err, color = TONES.getValue("sell")) }
        items(signals) { s ->
            Column {
                Text("${time.format(Date(s.ts * 1000))}  ${s.inst} ${s.tf} ${s.side}${if (s.strong) " ★ strong" else ""} · ${s.score}/9",
                    fontWeight = FontWeight.Bold, color = if (s.side == "BUY") TONES.getValue("buy") else TONES.getValue("sell"))
                Text("Entry ${fmt(s.inst, s.entry)} · Stop ${fmt(s.inst, s.sl)} · 1:2 ${fmt(s.inst, s.tp2)} · 1:3 ${fmt(s.inst, s.tp3)}")
                Text("${s.outcome}${if (s.hit2) " · 1:2 hit" else ""}${s.r?.let { " · %+.1fR".format(Locale.US, it) } ?: ""}", color = MUT)
            }
        }
    }
}

/** Offers a newer build from the `update` resource and downloads it with downloadUpdate. */
@Composable
fun UpdateBar() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    val pct = remember { mutableIntStateOf(0) }
    val msg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            val v = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
            info = Api.call("update", "&v=$v").optJSONObject("update")?.let {
                UpdateInfo(it.getInt("version"), it.getString("name"), it.getString("url"), it.optString("notes"))
            }
        } catch (e: Exception) { }
    }
    val u = info ?: return
    Column(Modifier.fillMaxWidth().background(TONES.getValue("gold")).padding(12.dp, 8.dp)) {
        Text("Update ${u.name} available", color = Color.Black, fontWeight = FontWeight.Bold)
        Text(u.notes, color = Color.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button({ scope.launch { downloadUpdate(ctx, u, pct, msg) } }) { Text("Download") }
            if (pct.intValue > 0) Text("${pct.intValue}%", color = Color.Black)
        }
        msg.value?.let { Text(it, color = Color.Black) }
    }
}
