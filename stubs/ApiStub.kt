/*
 * Stand-in for the v1 API server: a small in-process HTTP server (the JDK's HttpServer) that keeps
 * users, sessions, trades, settings, offsets and push tokens in memory and computes every answer
 * from the request, that state and its own seeded candle series.
 */
package com.quavavio.tradejournal.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiStub(private val update: Update? = null) {
    data class Update(val version: Int, val name: String, val notes: String, val apk: ByteArray)

    val pushTokens: MutableMap<String, String> = ConcurrentHashMap()

    private class Bars(val t: LongArray, val o: DoubleArray, val h: DoubleArray, val l: DoubleArray, val c: DoubleArray)
    private class Zone(val j: Int, val lo: Double, val hi: Double, val visits: Int)

    private val users = mapOf("demo" to ("demo123" to "user"), "coach" to ("coach123" to "admin"))
    private val inst = mapOf("XAUUSD" to (2300.0 to 2.5), "NAS100" to (18000.0 to 20.0), "US500" to (5200.0 to 5.0))
    private val weights = mapOf("reaction" to 2, "sweep" to 1, "fresh" to 1, "bos" to 1, "rr" to 1, "session" to 1)
    private val resources = setOf("me", "bot", "analysis", "calibrate", "trades", "trade", "trade_delete", "signals", "push", "update")
    private val sessions = ConcurrentHashMap<String, String>()
    private val bot = ConcurrentHashMap<String, Boolean>()
    private val offsets = ConcurrentHashMap<String, Double>()
    private val settings = ConcurrentHashMap<String, JSONObject>()
    private val trades = HashMap<String, MutableList<JSONObject>>()
    private val nextId = AtomicInteger()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base = ""

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "api-stub").apply { isDaemon = true } }.also { pool = it }
        s.start(); server = s
        base = "http://127.0.0.1:${s.address.port}/index.php"
        return base
    }

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null; pool = null }

    /* ---------- http ---------- */
    private fun handle(x: HttpExchange) = try {
        fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        val q = (x.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate { val kv = it.split("=", limit = 2); dec(kv[0]) to dec(kv.getOrElse(1) { "" }) }
        val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        val r = q["r"] ?: ""
        val u = x.requestHeaders.getFirst("X-Auth-Token")?.let { sessions[it] }
        when {
            x.requestURI.path != "/index.php" || q["p"] != "v1" -> json(x, 404, err("Not found"))
            r == "apk" -> update?.let { send(x, 200, it.apk, "application/vnd.android.package-archive") }
                ?: json(x, 404, err("No update"))
            r == "login" -> login(x, b)
            r !in resources -> json(x, 404, err("Unknown resource"))
            u == null -> json(x, 401, err("Not logged in"))
            else -> json(x, 200, route(r, u, q, b))
        }
    } catch (e: Exception) {
        json(x, if (e is JSONException) 400 else 500, err(e.message ?: "Server error"))
    }

    private fun send(x: HttpExchange, code: Int, b: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    private fun json(x: HttpExchange, code: Int, o: JSONObject) =
        send(x, code, o.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun err(m: String) = JSONObject().put("error", m)
    private fun no(k: String, m: String) = JSONObject().put("ok", false).put(k, m)
    private fun ok() = JSONObject().put("ok", true)
    private fun newToken(u: String) = UUID.randomUUID().toString().also { sessions[it] = u }

    private fun login(x: HttpExchange, b: JSONObject) {
        val u = b.optString("user"); val acct = users[u]
        if (u.isEmpty() || acct == null || acct.first != b.optString("pass")) return json(x, 401, err("Wrong user or password"))
        json(x, 200, ok().put("token", newToken(u)).put("user", u).put("role", acct.second))
    }

    private fun route(r: String, u: String, q: Map<String, String>, b: JSONObject): JSONObject = when (r) {
        "me" -> JSONObject().put("user", u).put("role", users.getValue(u).second).put("bot", bot[u] ?: true).put("token", newToken(u))
        "bot" -> { if (b.has("on")) bot[u] = b.optBoolean("on"); ok().put("bot", bot[u] ?: true) }
        "analysis" -> analysis(u, q["inst"] ?: "", q["tf"] ?: "")
        "calibrate" -> {
            val i = b.optString("inst"); val p = num(b, "price")
            if (i !in inst) no("error", "Unknown instrument") else if (p == null) no("error", "price is required")
            else ok().put("offset", r2(p - series(i).c.last()).also { offsets["$u|$i"] = it })
        }
        "trades" -> synchronized(trades) {
            val list = trades[u].orEmpty().sortedWith(compareByDescending<JSONObject> { it.getString("date") }.thenByDescending { it.getInt("id") })
            JSONObject().put("trades", JSONArray(list)).put("settings", settingsOf(u))
        }
        "trade" -> saveTrade(u, b)
        "trade_delete" -> synchronized(trades) {
            val id = num(b, "id")?.toInt()
            if (trades[u]?.removeAll { it.getInt("id") == id } == true) ok() else no("message", "No trade with that id")
        }
        "signals" -> JSONObject().put("signals", if (bot[u] != false) signals() else JSONArray())
        "push" -> b.optString("fcm").let { if (it.isEmpty()) no("error", "fcm is required") else { pushTokens[u] = it; ok() } }
        else -> JSONObject().put("update", update?.takeIf { it.version > (q["v"]?.toIntOrNull() ?: 0) }?.let {
            JSONObject().put("version", it.version).put("name", it.name).put("url", "$base?p=v1&r=apk").put("notes", it.notes)
        } ?: JSONObject.NULL)
    }

    /* ---------- journal ---------- */
    private fun settingsOf(u: String) = settings.getOrPut(u) {
        JSONObject().put("goal_min", 40.0).put("goal_max", 50.0).put("loss_limit", 40.0).put("high_conf", 4).put("tz", "Asia/Manila")
    }

    private fun num(o: JSONObject, k: String): Double? = when (val v = o.opt(k)) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }

    private fun saveTrade(u: String, b: JSONObject): JSONObject = synchronized(trades) {
        val date = b.optString("date"); val ins = b.optString("instrument").trim(); val side = b.optString("side")
        val tf = b.optString("tf").trim(); val pnl = num(b, "pnl"); val conf = num(b, "confidence")
        val bad = when {
            !Regex("\\d{4}-\\d{2}-\\d{2}").matches(date) || runCatching { LocalDate.parse(date) }.isFailure -> "date must be yyyy-MM-dd"
            ins.isEmpty() -> "instrument is required"
            side != "BUY" && side != "SELL" -> "side must be BUY or SELL"
            tf.isEmpty() -> "tf is required"
            pnl == null -> "pnl must be a number"
            conf == null || conf % 1.0 != 0.0 || conf !in 1.0..5.0 -> "confidence must be 1 to 5"
            else -> null
        }
        if (bad != null) return no("message", bad)
        val list = trades.getOrPut(u) { mutableListOf() }
        val id = if (b.isNull("id")) null else num(b, "id")?.toInt() ?: return no("message", "id must be a number")
        if (id != null && list.none { it.getInt("id") == id }) return no("message", "No trade with that id")
        val s = settingsOf(u)
        val day = list.filter { it.getString("date") == date && it.getInt("id") != id }.sumOf { it.getDouble("pnl") }
        if (day <= -s.getDouble("loss_limit") && !b.optBoolean("override"))
            return no("message", "Daily loss limit reached — turn on Override to log anyway")
        val t = JSONObject().put("id", id ?: nextId.incrementAndGet()).put("date", date).put("instrument", ins)
            .put("side", side).put("tf", tf).put("entry", num(b, "entry") ?: JSONObject.NULL).put("exit", JSONObject.NULL)
            .put("pnl", pnl!!).put("confidence", conf!!.toInt()).put("notes", b.optString("notes"))
            .put("over_goal", if (day >= s.getDouble("goal_min")) 1 else 0)
        list.removeAll { it.getInt("id") == t.getInt("id") }
        list += t
        ok().put("id", t.getInt("id"))
    }

    /* ---------- candles ---------- */
    private fun r2(v: Double) = (v * 100).roundToLong() / 100.0
    private fun r1(v: Double) = (v * 10).roundToLong() / 10.0

    private fun series(name: String): Bars {
        val (mid, step) = inst.getValue(name)
        val rnd = Random(name.hashCode() * 7919L); val n = 600
        val end = System.currentTimeMillis() / 1000 / 900 * 900
        val o = DoubleArray(n); val h = DoubleArray(n); val l = DoubleArray(n); val c = DoubleArray(n)
        var p = mid; var drift = 0.0; var left = 0
        for (i in 0 until n) {
            if (left-- <= 0) {
                left = 12 + rnd.nextInt(36)
                val up = rnd.nextDouble() < 0.5 + (mid - p) / (mid * 0.05)
                drift = step * (0.15 + 0.35 * rnd.nextDouble()) * if (up) 1 else -1
            }
            o[i] = p; c[i] = r2(p + drift + rnd.nextGaussian() * step)
            h[i] = r2(max(p, c[i]) + abs(rnd.nextGaussian()) * step * 0.6)
            l[i] = r2(min(p, c[i]) - abs(rnd.nextGaussian()) * step * 0.6)
            p = c[i]
        }
        return Bars(LongArray(n) { end - (n - 1 - it) * 900L }, o, h, l, c)
    }

    private fun agg(b: Bars, sec: Long, n: Int = b.t.size): Bars {
        val st = (0 until n).filter { it == 0 || b.t[it] / sec != b.t[it - 1] / sec }
        fun g(k: Int) = st[k] until (st.getOrNull(k + 1) ?: n)
        return Bars(LongArray(st.size) { b.t[st[it]] / sec * sec }, DoubleArray(st.size) { b.o[st[it]] },
            DoubleArray(st.size) { k -> g(k).maxOf { b.h[it] } }, DoubleArray(st.size) { k -> g(k).minOf { b.l[it] } },
            DoubleArray(st.size) { b.c[g(it).last] })
    }

    private fun bars(name: String, tf: String) = series(name).let { if (tf == "30m") agg(it, 1800) else it }

    private fun ema(c: DoubleArray, p: Int): Double {
        var e = c[0]; val k = 2.0 / (p + 1)
        for (i in 1 until c.size) e += k * (c[i] - e)
        return e
    }

    /* ---------- analysis over bars[0..e] ---------- */
    private fun analyze(b: Bars, e: Int): JSONObject {
        val p = b.c[e]
        val atr = (max(1, e - 13)..e).map { max(b.h[it] - b.l[it], max(abs(b.h[it] - b.c[it - 1]), abs(b.l[it] - b.c[it - 1]))) }.average()
        val hc = agg(b, 3600, e + 1).c
        val d = ema(hc, 20) - ema(hc, 50)
        val trend = if (abs(d) < 0.25 * atr) "range" else if (d > 0) "up" else "down"

        fun zone(s: Int): Zone? {
            for (j in e - 1 downTo max(1, e - 100)) {
                if ((b.c[j] - b.o[j]) * s >= 0) continue
                val k = (1..3).firstOrNull { j + it <= e && (if (s > 0) b.c[j + it] >= b.h[j] + atr else b.c[j + it] <= b.l[j] - atr) } ?: continue
                val after = j + k + 1..e
                if (after.any { if (s > 0) b.c[it] < b.l[j] else b.c[it] > b.h[j] }) continue
                return Zone(j, b.l[j], b.h[j], after.count { if (s > 0) b.l[it] <= b.h[j] else b.h[it] >= b.l[j] })
            }
            return null
        }
        fun zj(z: Zone?, s: Int): Any = z?.let {
            JSONObject().put("lo", it.lo).put("hi", it.hi).put("visits", it.visits).put("below", it.hi < p).put("t", b.t[it.j])
                .put("dist_atr", r1(max(0.0, if (s > 0) p - it.hi else it.lo - p) / atr))
        } ?: JSONObject.NULL
        val dz = zone(1); val sz = zone(-1)
        val dd = dz?.let { max(0.0, p - it.hi) }; val sd = sz?.let { max(0.0, it.lo - p) }
        val side = when {
            dd != null && dd <= 0.5 * atr && (sd == null || dd <= sd) -> "BUY"
            sd != null && sd <= 0.5 * atr -> "SELL"
            else -> null
        }
        val s = if (side == "SELL") -1 else 1
        val z = if (side == "BUY") dz else if (side == "SELL") sz else null
        fun x(i: Int) = if (s > 0) b.h[i] else -b.l[i]
        val checks = JSONObject(); var levels: Any = JSONObject.NULL
        if (z == null) weights.keys.forEach { checks.put(it, false) } else {
            val sl = if (s > 0) z.lo - 0.2 * atr else z.hi + 0.2 * atr; val risk = abs(p - sl)
            val swing = (max(2, e - 100)..e - 2).filter { i -> x(i) > s * p && (-2..2).all { it == 0 || x(i) > x(i + it) } }
                .minOfOrNull { x(it) }?.let { it * s }
            val rng = b.h[e] - b.l[e]
            checks.put("reaction", (b.c[e] - b.o[e]) * s > 0 && (if (s > 0) b.c[e] - b.l[e] else b.h[e] - b.c[e]) >= 0.65 * rng)
                .put("sweep", (max(z.j + 1, e - 5)..e).any { if (s > 0) b.l[it] < z.lo && b.c[it] > z.lo else b.h[it] > z.hi && b.c[it] < z.hi })
                .put("fresh", z.visits <= 1)
                .put("bos", (z.j + 1..e).maxOf { x(it) } > (max(0, z.j - 20) until z.j).maxOf { x(it) })
                .put("rr", swing == null || abs(swing - p) >= 2 * risk)
                .put("session", (b.t[e] % 86400 / 3600) in 7..20)
            levels = JSONObject().put("entry", p).put("sl", r2(sl)).put("tp", swing ?: JSONObject.NULL)
                .put("rr", swing?.let { r1(abs(it - p) / risk) } ?: JSONObject.NULL)
                .put("tp2", r2(p + s * 2 * risk)).put("tp3", r2(p + s * 3 * risk))
        }
        return ok().put("price", p).put("atr", r2(atr)).put("trend", trend).put("side", side ?: JSONObject.NULL)
            .put("checks", checks).put("levels", levels).put("demand", zj(dz, 1)).put("supply", zj(sz, -1))
    }

    private fun score(a: JSONObject): Int {
        if (a.isNull("side")) return 0
        val c = a.getJSONObject("checks"); val t = a.getString("trend")
        val raw = weights.entries.sumOf { if (c.optBoolean(it.key)) it.value else 0 }
        return raw + if (t == "range") 0 else if ((a.getString("side") == "BUY") == (t == "up")) 2 else -2
    }

    private fun analysis(u: String, name: String, tf: String): JSONObject {
        if (name !in inst) return no("error", "Unknown instrument")
        if (tf != "15m" && tf != "30m") return no("error", "tf must be 15m or 30m")
        val b = bars(name, tf); val e = b.t.size - 1; val r = max(0, e - 119)..e
        val candles = JSONObject().put("t", JSONArray(b.t.slice(r))).put("o", JSONArray(b.o.slice(r)))
            .put("h", JSONArray(b.h.slice(r))).put("l", JSONArray(b.l.slice(r))).put("c", JSONArray(b.c.slice(r)))
        val stale = System.currentTimeMillis() / 1000 - b.t[e] > 2 * (if (tf == "30m") 1800 else 900)
        return analyze(b, e).put("inst", name).put("tf", tf).put("stale", stale).put("candles", candles)
            .put("offset", offsets["$u|$name"] ?: 0.0)
    }

    /* ---------- scanner: replays the series with the analysis above ---------- */
    private fun signals(): JSONArray {
        val all = ArrayList<JSONObject>()
        for (name in inst.keys) for (tf in listOf("15m", "30m")) {
            val b = bars(name, tf); val last = HashMap<String, Int>()
            for (i in 100 until b.t.size) {
                val a = analyze(b, i); val sc = score(a)
                if (sc < 5) continue
                val side = a.getString("side")
                if (last[side]?.let { i - it <= 8 } == true) continue
                last[side] = i
                val lv = a.getJSONObject("levels"); val s = if (side == "BUY") 1 else -1
                val sl = lv.getDouble("sl"); val tp2 = lv.getDouble("tp2"); val tp3 = lv.getDouble("tp3")
                var outcome = "open"; var hit2 = 0
                for (k in i + 1 until b.t.size) {
                    if (((if (s > 0) b.l[k] else b.h[k]) - sl) * s <= 0) { outcome = "loss"; break }
                    val fav = if (s > 0) b.h[k] else b.l[k]
                    if ((fav - tp2) * s >= 0) hit2 = 1
                    if ((fav - tp3) * s >= 0) { outcome = "win"; break }
                }
                all += JSONObject().put("ts", b.t[i]).put("inst", name).put("tf", tf).put("side", side)
                    .put("strong", if (sc >= 7) 1 else 0).put("score", sc).put("entry", lv.getDouble("entry")).put("sl", sl)
                    .put("tp2", tp2).put("tp3", tp3).put("price", a.getDouble("price")).put("outcome", outcome).put("hit2", hit2)
                    .put("r_result", when (outcome) { "win" -> 3.0; "loss" -> -1.0; else -> JSONObject.NULL })
            }
        }
        all.sortBy { it.getLong("ts") }
        all.forEachIndexed { i, o -> o.put("id", i + 1) }
        return JSONArray(all.asReversed().take(50))
    }
}
