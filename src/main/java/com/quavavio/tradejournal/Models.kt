/*
 * Turns server JSON into the app's value models, scores an analysis against a weighted checklist,
 * merges the 15m and 30m scores into one verdict, formats prices and money, and builds a
 * plain-English summary. Parsers read required keys with get* calls, which throw when a key is
 * missing, and optional keys with opt* or dOrNull. scoreOf feeds both verdictOf and storyOf, and
 * both use the same threshold of 5. Changing WEIGHTS or the trend bonus therefore shifts both
 * results. storyOf adds the caller's offset to every price it shows.
 */
package com.quavavio.tradejournal

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/* ---------- value models ---------- */
data class Zone(val lo: Double, val hi: Double, val visits: Int, val distAtr: Double, val below: Boolean, val t: Long)

data class Trade(
    val id: Int, val date: String, val instrument: String, val side: String, val tf: String,
    val entry: Double?, val exit: Double?, val pnl: Double, val confidence: Int,
    val rule: Boolean, val notes: String,
)
data class Verdict(val text: String, val tone: String)

/* ---------- parsing ---------- */
private fun dOrNull(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optDouble(k) else null

/**
 * A null object gives a null zone. lo and hi must be present, while visits, dist_atr, below and t
 * fall back to 0 or false.
 */
private fun zone(o: JSONObject?) = o?.let {
    Zone(it.getDouble("lo"), it.getDouble("hi"), it.optInt("visits"),
        it.optDouble("dist_atr"), it.optBoolean("below"), it.optLong("t"))
}

/**
 * Throws if the key is missing or an element is not numeric.
 */
private fun candlesD(o: JSONObject, k: String): DoubleArray {
    val a = o.getJSONArray(k); return DoubleArray(a.length()) { a.getDouble(it) }
}
/**
 * Each of the five arrays is sized from its own JSON array.
 */
private fun candles(o: JSONObject?): Candles? = o?.let {
    val ta = it.getJSONArray("t"); val tl = LongArray(ta.length()) { i -> ta.getLong(i) }
    Candles(tl, candlesD(it, "o"), candlesD(it, "h"), candlesD(it, "l"), candlesD(it, "c"))
}

/**
 * entry falls back to the price key when entry is missing or JSON null. strong and hit2 are true
 * only for the integer 1. outcome defaults to "open".
 */
fun parseSignal(o: JSONObject) = Signal(
    id = o.getInt("id"), ts = o.getLong("ts"),
    inst = o.getString("inst"), tf = o.getString("tf"), side = o.getString("side"),
    strong = o.optInt("strong") == 1, score = o.optInt("score"),
    entry = dOrNull(o, "entry") ?: dOrNull(o, "price"),
    sl = dOrNull(o, "sl"), tp2 = dOrNull(o, "tp2"), tp3 = dOrNull(o, "tp3"),
    outcome = o.optString("outcome", "open"), r = dOrNull(o, "r_result"),
    hit2 = o.optInt("hit2") == 1,
)

/**
 * When ok is false or absent, this returns a placeholder with the error text and neutral fields,
 * so callers must test ok before reading prices.
 */
fun parseAnalysis(o: JSONObject): Analysis {
    if (!o.optBoolean("ok")) return Analysis(false, o.optString("error", "No data"), "", "", 0.0, 0.0,
        "range", null, emptyMap(), null, null, null, false, null)
    val c = o.optJSONObject("checks")
    val checks = HashMap<String, Boolean>()
    // A missing checks object leaves the map empty, so scoreOf then gains nothing from the
    // checklist.
    c?.keys()?.forEach { k -> checks[k] = c.optBoolean(k) }
    val lv = o.optJSONObject("levels")
    return Analysis(
        ok = true, error = null,
        inst = o.getString("inst"), tf = o.getString("tf"),
        price = o.getDouble("price"), atr = o.optDouble("atr"),
        trend = o.optString("trend", "range"),
        side = if (o.isNull("side")) null else o.optString("side"),
        checks = checks,
        levels = lv?.let {
            // Inside levels, entry and sl are required, but the target and ratio fields may be
            // null.
            Levels(it.getDouble("entry"), it.getDouble("sl"), dOrNull(it, "tp"), dOrNull(it, "rr"),
                dOrNull(it, "tp2"), dOrNull(it, "tp3"))
        },
        demand = zone(o.optJSONObject("demand")), supply = zone(o.optJSONObject("supply")),
        stale = o.optBoolean("stale"), candles = candles(o.optJSONObject("candles")),
        offset = o.optDouble("offset", 0.0),
    )
}

/**
 * rule is true only when over_goal is 1, and confidence defaults to 3 when absent.
 */
fun parseTrade(o: JSONObject) = Trade(
    id = o.getInt("id"), date = o.getString("date"), instrument = o.getString("instrument"),
    side = o.getString("side"), tf = o.getString("tf"),
    entry = dOrNull(o, "entry"), exit = dOrNull(o, "exit"), pnl = o.getDouble("pnl"),
    confidence = o.optInt("confidence", 3), rule = o.optInt("over_goal") == 1,
    notes = o.optString("notes", ""),
)

fun parseSettings(o: JSONObject) = Settings(
    goalMin = o.optDouble("goal_min", 40.0), goalMax = o.optDouble("goal_max", 50.0),
    lossLimit = o.optDouble("loss_limit", 40.0), highConf = o.optInt("high_conf", 4),
    tz = o.optString("tz", "Asia/Manila"))

/* checklist weights used by scoreOf */
private val WEIGHTS = linkedMapOf("reaction" to 2, "sweep" to 1, "fresh" to 1, "bos" to 1, "rr" to 1, "session" to 1)

/**
 * Scores run from -2 to 9. For example, reaction, sweep and fresh passing give 2+1+1=4; BUY with
 * an "up" trend adds 2, giving 6, which clears the threshold of 5.
 */
fun scoreOf(a: Analysis?): Score {
    if (a == null || !a.ok || a.side == null) return Score(null, 0)
    var raw = WEIGHTS.entries.sumOf { if (a.checks[it.key] == true) it.value else 0 }
    // When the side agrees with the trend it gains 2, and when it opposes it loses 2. A "range"
    // trend changes nothing.
    if (a.trend != "range") raw += if ((a.side == "BUY") == (a.trend == "up")) 2 else -2
    return Score(a.side, raw)
}

/** The 15m+30m consensus rule. */
fun verdictOf(a15: Analysis?, a30: Analysis?): Verdict {
    // Only sides scoring 5 or more count, and a null or failed analysis never counts.
    val good = listOf("15m" to scoreOf(a15), "30m" to scoreOf(a30))
        .filter { it.second.side != null && it.second.score >= 5 }
    return when {
        good.size == 2 && good[0].second.side == good[1].second.side ->
            Verdict("STRONG ${good[0].second.side}", if (good[0].second.side == "BUY") "buy" else "sell")
        // Both timeframes pass but point opposite ways.
        good.size == 2 -> Verdict("CONFLICT — stay out", "gold")
        good.size == 1 -> Verdict("${good[0].second.side} · ${good[0].first} only",
            if (good[0].second.side == "BUY") "buy" else "sell")
        else -> Verdict("WAIT", "mut")
    }
}

/* ---------- number formatting (locale-stable) ---------- */
fun fmt(inst: String, v: Double?) =
    v?.let { "%.${if (inst == "XAUUSD") 2 else 1}f".format(Locale.US, it) } ?: "—"

/**
 * The sign goes before the dollar symbol, so -1234.5 becomes "-$1,234.50".
 */
fun money(v: Double): String {
    val s = if (v < 0) "-" else ""
    return s + "$" + "%,.2f".format(Locale.US, abs(v))
}

/* ---------- plain-English story (offline, from the structured analysis) ---------- */
fun storyOf(a: Analysis, off: Double): List<Pair<String, String>> {
    if (!a.ok) return listOf("Error" to (a.error ?: "No data"))
    val out = mutableListOf<Pair<String, String>>()

    out += "Trend" to when (a.trend) {
        "up" -> "Uptrend on the 1-hour chart — buys have the wind behind them."
        "down" -> "Downtrend on the 1-hour chart — sells have the wind behind them."
        else -> "No clear 1-hour trend — treat any setup with caution."
    }

    // z is null when there is no side or when the zone matching that side is absent.
    val z = if (a.side == "BUY") a.demand else if (a.side == "SELL") a.supply else null
    if (z != null) {
        val kind = if (a.side == "BUY") "demand" else "supply"
        out += "Location" to "Price is at a $kind order block (${fmt(a.inst, z.lo + off)}–${fmt(a.inst, z.hi + off)}), touched ${z.visits}×."
    } else {
        // Picks the zone fewer ATRs away. On a tie, minByOrNull keeps demand because it is listed
        // first.
        val nearby = listOfNotNull(a.demand?.let { "demand" to it }, a.supply?.let { "supply" to it })
            .minByOrNull { it.second.distAtr }
        val hint = nearby?.let {
            " Nearest is ${it.first} ${fmt(a.inst, it.second.lo + off)}–${fmt(a.inst, it.second.hi + off)}, " +
                "${it.second.distAtr} ATR ${if (it.second.below) "below" else "above"} — wait for price to come to it."
        } ?: " No fresh zone found nearby."
        out += "Location" to "Price is not at an order block.$hint"
    }

    if (a.side != null) {
        val checks = linkedMapOf("reaction" to "Reaction candle", "sweep" to "Liquidity swept",
            "fresh" to "Fresh zone", "bos" to "Break of structure", "rr" to "Clear path to 1:2", "session" to "London/NY session")
        out += "Checklist" to checks.entries.joinToString("  ") { (k, name) -> (if (a.checks[k] == true) "✓ " else "✗ ") + name }

        a.levels?.let { lv ->
            val e = fmt(a.inst, lv.entry + off); val sl = fmt(a.inst, lv.sl + off)
            // A null tp2 or tp3 prints as "—" through fmt.
            val tp2 = fmt(a.inst, lv.tp2?.plus(off)); val tp3 = fmt(a.inst, lv.tp3?.plus(off))
            val swing = lv.tp?.let { " · next swing ${fmt(a.inst, it + off)} (${lv.rr}R)" } ?: ""
            out += "Levels" to "Entry $e · Stop $sl · 1:2 $tp2 · 1:3 $tp3$swing"
        }

        val s = scoreOf(a)
        // Uses the same cutoff of 5 as verdictOf. The "/9" is the highest score scoreOf can reach.
        out += "Verdict" to if (s.score >= 5)
            "${a.side} setup (score ${s.score}/9, you check the news)."
        else "Weak ${a.side} setup — wait (score ${s.score}/9)."
    } else {
        out += "Verdict" to "WAIT — no trade until price reaches a zone and reacts."
    }

    if (a.stale) out += "Feed" to "Looks stale — the market may be closed."
    return out
}
