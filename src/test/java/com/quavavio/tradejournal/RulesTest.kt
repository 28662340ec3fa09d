package com.quavavio.tradejournal

import com.quavavio.tradejournal.stub.ApiStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the Markets and Signals tabs rest on, and Api.call's paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun a(side: String?, trend: String, vararg passed: String) = Analysis(true, null, "XAUUSD", "15m", 2300.0, 5.0,
        trend, side, passed.associateWith { true }, null, null, null, false, null)

    @Test fun scoreAndVerdict() {
        val buy = a("BUY", "up", "reaction", "sweep", "fresh")
        val sell = a("SELL", "down", "reaction", "sweep", "fresh")
        assertEquals(Score("BUY", 6), scoreOf(buy))
        assertEquals(Score("SELL", 2), scoreOf(sell.copy(trend = "up")))
        assertEquals(Score(null, 0), scoreOf(a(null, "up", "reaction")))
        assertEquals(Verdict("STRONG BUY", "buy"), verdictOf(buy, buy))
        assertEquals(Verdict("CONFLICT — stay out", "gold"), verdictOf(buy, sell))
        assertEquals(Verdict("SELL · 30m only", "sell"), verdictOf(a("BUY", "range", "reaction", "sweep"), sell))
        assertEquals(Verdict("WAIT", "mut"), verdictOf(null, buy.copy(trend = "down")))
    }

    @Test fun storyBranches() {
        val z = Zone(2290.0, 2295.0, 1, 1.5, true, 0)
        val buy = a("BUY", "up", "reaction", "sweep", "fresh").copy(demand = z, stale = true,
            levels = Levels(2300.0, 2289.0, 2330.0, 2.7, 2322.0, 2333.0))
        val story = storyOf(buy, 1.0).toMap()
        assertEquals("Price is at a demand order block (2291.00–2296.00), touched 1×.", story["Location"])
        assertEquals("✓ Reaction candle  ✓ Liquidity swept  ✓ Fresh zone  ✗ Break of structure  ✗ Clear path to 1:2  ✗ London/NY session", story["Checklist"])
        assertEquals("Entry 2301.00 · Stop 2290.00 · 1:2 2323.00 · 1:3 2334.00 · next swing 2331.00 (2.7R)", story["Levels"])
        assertEquals("BUY setup (score 6/9, you check the news).", story["Verdict"])
        assertEquals("Looks stale — the market may be closed.", story["Feed"])
        val wait = storyOf(a(null, "down").copy(supply = z.copy(below = false), demand = z.copy(distAtr = 2.0)), 0.0).toMap()
        assertEquals("Price is not at an order block. Nearest is supply 2290.00–2295.00, 1.5 ATR above — wait for price to come to it.", wait["Location"])
        assertEquals("WAIT — no trade until price reaches a zone and reacts.", wait["Verdict"])
        val weak = storyOf(a("SELL", "range"), 0.0).toMap()
        assertEquals("Price is not at an order block. No fresh zone found nearby.", weak["Location"])
        assertEquals("Weak SELL setup — wait (score 0/9).", weak["Verdict"])
    }

    @Test fun parseAnalysisOfAFailedAndAFullAnswer() {
        val failed = parseAnalysis(JSONObject("""{"ok":false}"""))
        assertEquals(listOf("Error" to "No data"), storyOf(failed, 0.0))
        assertEquals(Score(null, 0), scoreOf(failed))
        val full = parseAnalysis(JSONObject("""{"ok":true,"inst":"NAS100","tf":"30m","price":18000.5,"atr":20,"trend":"down",
            "side":"SELL","checks":{"reaction":true,"bos":false},"levels":{"entry":18000.5,"sl":18030,"tp":null,"rr":null,
            "tp2":17941.5,"tp3":17912},"demand":null,"supply":{"lo":18010,"hi":18025,"visits":2,"dist_atr":0.5,"below":false,
            "t":1700000000},"stale":false,"candles":{"t":[1,2],"o":[1,2],"h":[2,3],"l":[0,1],"c":[1.5,2.5]},"offset":-3.25}"""))
        assertEquals(mapOf("reaction" to true, "bos" to false), full.checks)
        assertEquals(Levels(18000.5, 18030.0, null, null, 17941.5, 17912.0), full.levels)
        assertEquals(Zone(18010.0, 18025.0, 2, 0.5, false, 1700000000), full.supply)
        assertNull(full.demand)
        assertEquals(2.5 to -3.25, full.candles!!.lastClose to full.offset)
        assertEquals(Score("SELL", 4), scoreOf(full))
    }

    @Test fun formatting() {
        assertEquals(listOf("2300.46", "18000.5", "—"), listOf(fmt("XAUUSD", 2300.456), fmt("NAS100", 18000.46), fmt("US500", null)))
        assertEquals(listOf("-$1,234.50", "$0.00"), listOf(money(-1234.5), money(0.0)))
    }

    @Test fun parseSignalFallsBackToPriceAndCountsOnlyOne() {
        val s = parseSignal(JSONObject("""{"id":1,"ts":5,"inst":"XAUUSD","tf":"15m","side":"BUY","price":2300.5,"entry":null,"strong":2,"hit2":1}"""))
        assertEquals(2300.5, s.entry!!, 0.0)
        assertEquals(false to true, s.strong to s.hit2)
        assertEquals("open" to null, s.outcome to s.r)
        val t = parseSignal(JSONObject("""{"id":2,"ts":5,"inst":"XAUUSD","tf":"15m","side":"SELL","price":2300.5,"entry":2301,"strong":1,"hit2":true}"""))
        assertEquals(2301.0, t.entry!!, 0.0)
        assertTrue(t.strong)
        assertFalse(t.hit2)
    }

    @Test fun apiCallPaths() = runBlocking {
        Start.serve(ApiStub(ApiStub.Update(2, "1.1", "", "not json".toByteArray())))
        Api.token = "gone"
        assertThrows(AuthException::class.java) { runBlocking { Api.call("me") } }
        val login = Api.call("login", body = JSONObject().put("user", "demo").put("pass", "wrong"))
        assertEquals(401 to "Wrong user or password", login.getInt("_code") to login.getString("error"))
        val apk = Api.call("apk")
        assertEquals(200 to "Unexpected response from server", apk.getInt("_code") to apk.getString("error"))
    }
}
