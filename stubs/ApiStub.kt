/* Stand-in for the v1 API server: an in-process JDK HttpServer that keeps users, sessions, trades, offsets
 * and push tokens in memory and computes every answer from that state and seeded candle series. */
package com.quavavio.tradejournal.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiStub(private val update: Update? = null) {
    data class Update(val version: Int, val name: String, val notes: String, val apk: ByteArray)

    val pushTokens: MutableMap<String, String> = ConcurrentHashMap()

    private val users = mapOf("demo" to ("demo123" to "user"), "coach" to ("coach123" to "admin"))
    private val sessions = ConcurrentHashMap<String, String>()
    private val bot = ConcurrentHashMap<String, Boolean>()
    private val offsets = ConcurrentHashMap<String, Double>()
    private val trades = HashMap<String, MutableList<JSONObject>>()
    private var lastId = 0
    private var server: HttpServer? = null
    private var base = ""

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        s.start(); server = s
        return "http://127.0.0.1:${s.address.port}/index.php".also { base = it }
    }

    fun stop() { server?.run { stop(0); (executor as ExecutorService).shutdownNow() }; server = null }

    private fun handle(x: HttpExchange) = try {
        val q = (x.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val b = String(x.requestBody.readBytes()).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val r = q["r"] ?: ""
        val u = x.requestHeaders.getFirst("X-Auth-Token")?.let { sessions[it] }
        val name = b.optString("user"); val acct = users[name]
        when {
            r == "apk" -> update?.let { send(x, 200, it.apk, "application/vnd.android.package-archive") } ?: send(x, 404, err("No update"))
            r == "login" -> if (name.isEmpty() || b.optString("pass").isEmpty()) send(x, 401, err("User and password are required"))
                else if (acct == null || acct.first != b.optString("pass")) send(x, 401, err("Wrong user or password"))
                else send(x, 200, obj("ok" to true, "token" to newToken(name), "user" to name, "role" to acct.second))
            u == null -> send(x, 401, err("Not logged in"))
            else -> route(r, u, q, b)?.let { send(x, 200, it) } ?: send(x, 404, err("Unknown resource"))
        }
    } catch (e: Exception) {
        send(x, if (e is JSONException) 400 else 500, err(e.message ?: "Server error"))
    }

    private fun send(x: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun err(m: String) = obj("error" to m)
    private fun newToken(u: String) = UUID.randomUUID().toString().also { sessions[it] = u }

    private fun route(r: String, u: String, q: Map<String, String>, b: JSONObject): JSONObject? = when (r) {
        "me" -> obj("user" to u, "role" to users.getValue(u).second, "bot" to (bot[u] ?: true), "token" to newToken(u))
        "bot" -> { if (b.has("on")) bot[u] = b.optBoolean("on"); obj("ok" to true, "bot" to (bot[u] ?: true)) }
        "analysis" -> {
            val i = q["inst"] ?: ""; val tf = q["tf"] ?: ""
            if (i !in INST) no("error", "Unknown instrument") else if (tf != "15m" && tf != "30m") no("error", "tf must be 15m or 30m")
            else {
                val b = bars(i, tf); val e = b.t.size - 1; val r = max(0, e - 119)..e
                val candles = obj("t" to JSONArray(b.t.slice(r)), "o" to JSONArray(b.o.slice(r)), "h" to JSONArray(b.h.slice(r)),
                    "l" to JSONArray(b.l.slice(r)), "c" to JSONArray(b.c.slice(r)))
                analyze(b, e).put("inst", i).put("tf", tf).put("candles", candles).put("offset", offsets["$u|$i"] ?: 0.0)
                    .put("stale", System.currentTimeMillis() / 1000 - b.t[e] > 2 * (b.t[e] - b.t[e - 1]))
            }
        }
        "calibrate" -> {
            val i = b.optString("inst"); val p = num(b, "price")
            if (i !in INST) no("error", "Unknown instrument") else if (p == null) no("error", "price is required")
            else obj("ok" to true, "offset" to r2(p - series(i).c.last()).also { offsets["$u|$i"] = it })
        }
        "trades" -> synchronized(trades) {
            obj("trades" to JSONArray(trades[u].orEmpty().sortedWith(compareBy({ it.getString("date") }, { it.getInt("id") })).reversed()),
                "settings" to SETTINGS)
        }
        "trade" -> saveTrade(u, b)
        "trade_delete" -> synchronized(trades) { obj("ok" to (trades[u]?.removeAll { it.getInt("id") == num(b, "id")?.toInt() } == true)) }
        "signals" -> obj("signals" to if (bot[u] != false) signals() else JSONArray())
        "push" -> b.optString("fcm").let { if (it.isEmpty()) no("error", "fcm is required") else { pushTokens[u] = it; obj("ok" to true) } }
        "update" -> obj("update" to update?.takeIf { it.version > (q["v"]?.toIntOrNull() ?: 0) }?.let {
            obj("version" to it.version, "name" to it.name, "url" to "$base?p=v1&r=apk", "notes" to it.notes)
        })
        else -> null
    }

    private fun saveTrade(u: String, b: JSONObject): JSONObject = synchronized(trades) {
        val date = b.optString("date"); val ins = b.optString("instrument"); val side = b.optString("side")
        val tf = b.optString("tf"); val pnl = num(b, "pnl"); val conf = num(b, "confidence")
        val bad = when {
            date.length != 10 || runCatching { LocalDate.parse(date) }.isFailure -> "date must be yyyy-MM-dd"
            ins.isEmpty() -> "instrument is required"
            side != "BUY" && side != "SELL" -> "side must be BUY or SELL"
            tf.isEmpty() -> "tf is required"
            pnl == null -> "pnl must be a number"
            conf == null || conf % 1.0 != 0.0 || conf !in 1.0..5.0 -> "confidence must be 1 to 5"
            else -> null
        }
        if (bad != null) return no("message", bad)
        val list = trades.getOrPut(u) { mutableListOf() }
        val id = num(b, "id")?.toInt()?.takeIf { i -> list.any { it.getInt("id") == i } }
        val day = list.filter { it.getString("date") == date && it.getInt("id") != id }.sumOf { it.getDouble("pnl") }
        if (day <= -SETTINGS.getDouble("loss_limit") && !b.optBoolean("override"))
            return no("message", "Daily loss limit reached — turn on Override to log anyway")
        val nid = id ?: ++lastId
        list.removeAll { it.getInt("id") == nid }
        list += obj("id" to nid, "date" to date, "instrument" to ins, "side" to side, "tf" to tf,
            "entry" to num(b, "entry"), "exit" to null, "pnl" to pnl, "confidence" to conf!!.toInt(),
            "notes" to b.optString("notes"), "over_goal" to if (day >= SETTINGS.getDouble("goal_min")) 1 else 0)
        obj("ok" to true, "id" to nid)
    }
}

private class Bars(val t: LongArray, val o: DoubleArray, val h: DoubleArray, val l: DoubleArray, val c: DoubleArray) {
    fun fav(s: Int) = if (s > 0) h else l
}
private class Zone(val j: Int, val visits: Int, val gap: Double)

private val INST = mapOf("XAUUSD" to (2300.0 to 2.5), "NAS100" to (18000.0 to 20.0), "US500" to (5200.0 to 5.0))
private val SETTINGS = obj("goal_min" to 40.0, "goal_max" to 50.0, "loss_limit" to 40.0, "high_conf" to 4, "tz" to "Asia/Manila")
private val WEIGHTS = mapOf("reaction" to 2, "sweep" to 1, "fresh" to 1, "bos" to 1, "rr" to 1, "session" to 1)

private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
private fun no(k: String, m: String) = obj("ok" to false, k to m)
private fun r2(v: Double) = (v * 100).roundToLong() / 100.0
private fun r1(v: Double) = (v * 10).roundToLong() / 10.0

private fun num(o: JSONObject, k: String) = o.optDouble(k).takeIf { it.isFinite() }

/* 600 15m bars up to the current quarter hour: trends made of impulse and pullback legs */
private fun series(name: String): Bars {
    val (mid, step) = INST.getValue(name)
    val rnd = Random(name.hashCode() * 7919L); val n = 600
    val end = System.currentTimeMillis() / 1000 / 900 * 900
    val o = DoubleArray(n); val h = DoubleArray(n); val l = DoubleArray(n); val c = DoubleArray(n)
    var p = mid; var drift = 0.0; var leg = 0; var regime = 0; var dir = 1; var imp = false
    for (i in 0 until n) {
        if (regime-- <= 0) { regime = 40 + rnd.nextInt(80); dir = if (rnd.nextDouble() < 0.5 + (mid - p) / (mid * 0.02)) 1 else -1 }
        if (leg-- <= 0) {
            imp = !imp; leg = if (imp) 6 + rnd.nextInt(10) else 3 + rnd.nextInt(6)
            drift = dir * step * if (imp) 0.4 + 0.4 * rnd.nextDouble() else -0.2 - 0.3 * rnd.nextDouble()
        }
        o[i] = p; c[i] = r2(p + drift + rnd.nextGaussian() * step * 0.8)
        h[i] = r2(max(p, c[i]) + abs(rnd.nextGaussian()) * step * 0.5)
        l[i] = r2(min(p, c[i]) - abs(rnd.nextGaussian()) * step * 0.5)
        p = c[i]
    }
    return Bars(LongArray(n) { end - (n - 1 - it) * 900L }, o, h, l, c)
}

private fun agg(b: Bars, sec: Long, n: Int = b.t.size): Bars {
    val g = (0 until n).groupBy { b.t[it] / sec }.values.toList()
    return Bars(LongArray(g.size) { b.t[g[it][0]] / sec * sec }, DoubleArray(g.size) { b.o[g[it][0]] },
        DoubleArray(g.size) { k -> g[k].maxOf { b.h[it] } }, DoubleArray(g.size) { k -> g[k].minOf { b.l[it] } },
        DoubleArray(g.size) { b.c[g[it].last()] })
}

private fun bars(name: String, tf: String) = series(name).let { if (tf == "30m") agg(it, 1800) else it }

private fun ema(c: DoubleArray, p: Int) = c.fold(c[0]) { e, v -> e + 2.0 / (p + 1) * (v - e) }

/* the analysis of bars[0..e]; the scanner replays it bar by bar */
private fun analyze(b: Bars, e: Int): JSONObject {
    val p = b.c[e]
    val atr = (max(1, e - 13)..e).map { max(b.h[it], b.c[it - 1]) - min(b.l[it], b.c[it - 1]) }.average()
    val hc = agg(b, 3600, e + 1).c
    val d = ema(hc, 20) - ema(hc, 50)
    val trend = if (abs(d) < 0.25 * atr) "range" else if (d > 0) "up" else "down"
    fun zone(s: Int): Zone? {
        val f = b.fav(s); val n = b.fav(-s)
        for (j in e - 1 downTo max(1, e - 100)) {
            if ((b.c[j] - b.o[j]) * s >= 0) continue
            val k = (1..3).firstOrNull { j + it <= e && (b.c[j + it] - f[j]) * s >= atr } ?: continue
            val after = j + k + 1..e
            if (after.any { (b.c[it] - n[j]) * s < 0 }) continue
            return Zone(j, after.count { (n[it] - f[j]) * s <= 0 }, max(0.0, (p - f[j]) * s))
        }
        return null
    }
    fun json(z: Zone?) = z?.let {
        obj("lo" to b.l[it.j], "hi" to b.h[it.j], "visits" to it.visits, "dist_atr" to r1(it.gap / atr), "below" to (b.h[it.j] < p), "t" to b.t[it.j])
    }
    val dz = zone(1); val sz = zone(-1); val dd = dz?.gap; val sd = sz?.gap
    val side = when {
        dd != null && dd <= 0.5 * atr && (sd == null || dd <= sd) -> "BUY"
        sd != null && sd <= 0.5 * atr -> "SELL"
        else -> null
    }
    val s = if (side == "SELL") -1 else 1
    val z = if (side == "BUY") dz else if (side == "SELL") sz else null
    val f = b.fav(s); val n = b.fav(-s)
    fun x(i: Int) = f[i] * s
    val checks = JSONObject(); var levels: JSONObject? = null
    if (z == null) WEIGHTS.keys.forEach { checks.put(it, false) } else {
        val sl = n[z.j] - s * 0.2 * atr; val risk = abs(p - sl)
        val tp = (max(2, e - 100)..e - 2).filter { i -> x(i) > s * p && (-2..2).all { it == 0 || x(i) > x(i + it) } }
            .minOfOrNull { x(it) }?.let { it * s }
        checks.put("reaction", (b.c[e] - b.o[e]) * s > 0 && (b.c[e] - n[e]) * s >= 0.65 * (b.h[e] - b.l[e]))
            .put("sweep", (max(z.j + 1, e - 5)..e).any { (n[it] - n[z.j]) * s < 0 && (b.c[it] - n[z.j]) * s > 0 })
            .put("fresh", z.visits <= 1)
            .put("bos", (z.j + 1..e).maxOf { x(it) } > (max(0, z.j - 20) until z.j).maxOf { x(it) })
            .put("rr", tp == null || abs(tp - p) >= 2 * risk)
            .put("session", b.t[e] % 86400 / 3600 in 7..20)
        levels = obj("entry" to p, "sl" to r2(sl), "tp" to tp, "rr" to tp?.let { r1(abs(it - p) / risk) },
            "tp2" to r2(p + s * 2 * risk), "tp3" to r2(p + s * 3 * risk))
    }
    return obj("ok" to true, "price" to p, "atr" to r2(atr), "trend" to trend, "side" to side, "checks" to checks,
        "levels" to levels, "demand" to json(dz), "supply" to json(sz))
}

private fun score(a: JSONObject): Int {
    if (a.isNull("side")) return 0
    val c = a.getJSONObject("checks"); val t = a.getString("trend")
    return WEIGHTS.entries.sumOf { if (c.optBoolean(it.key)) it.value else 0 } +
        if (t == "range") 0 else if ((a.getString("side") == "BUY") == (t == "up")) 2 else -2
}

private fun signals(): JSONArray {
    val all = ArrayList<JSONObject>()
    for (name in INST.keys) for (tf in listOf("15m", "30m")) {
        val b = bars(name, tf); val last = HashMap<String, Int>()
        for (i in 100 until b.t.size) {
            val a = analyze(b, i); val sc = score(a)
            if (sc < 5) continue
            val side = a.getString("side")
            if (i - (last[side] ?: -99) <= 8) continue
            last[side] = i
            val lv = a.getJSONObject("levels"); val s = if (side == "BUY") 1 else -1; val f = b.fav(s); val n = b.fav(-s)
            val (sl, tp2, tp3) = listOf("sl", "tp2", "tp3").map { lv.getDouble(it) }
            var outcome = "open"; var hit2 = 0
            for (k in i + 1 until b.t.size) {
                if ((n[k] - sl) * s <= 0) { outcome = "loss"; break }
                if ((f[k] - tp2) * s >= 0) hit2 = 1
                if ((f[k] - tp3) * s >= 0) { outcome = "win"; break }
            }
            all += obj("ts" to b.t[i], "inst" to name, "tf" to tf, "side" to side, "strong" to if (sc >= 7) 1 else 0,
                "score" to sc, "entry" to lv.getDouble("entry"), "sl" to sl, "tp2" to tp2, "tp3" to tp3, "price" to a.getDouble("price"),
                "outcome" to outcome, "hit2" to hit2, "r_result" to when (outcome) { "win" -> 3.0; "loss" -> -1.0; else -> null })
        }
    }
    all.sortBy { it.getLong("ts") }
    all.forEachIndexed { i, o -> o.put("id", i + 1) }
    return JSONArray(all.asReversed().take(50))
}
