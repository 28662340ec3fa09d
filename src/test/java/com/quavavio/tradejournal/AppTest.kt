package com.quavavio.tradejournal

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings as AndroidSettings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quavavio.tradejournal.Start.Companion.notifications
import com.quavavio.tradejournal.Start.Companion.screen
import com.quavavio.tradejournal.Start.Companion.serve
import com.quavavio.tradejournal.stub.ApiStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The jobs, each through MainActivity as a user drives it, against a fresh API stand-in. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    private var api = serve(ApiStub())
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = rule.activity

    private val login = "type User = demo\ntype Password = demo123\nclick Log in\nwait demo · user"
    private val newTrade = "click Journal\nclick Add trade"
    private fun run(text: String) = Start.steps(rule, text)
    private fun until(what: String, done: () -> Boolean) = Start.until(rule, what, done)
    private fun <T> call(block: suspend () -> T) = runBlocking { block() }
    private fun shown(text: String) = Start.shown(rule, text)
    private fun analysis(inst: String, tf: String) = parseAnalysis(call { Api.call("analysis", "&inst=$inst&tf=$tf") })
    private fun startedActivity(action: String) =
        generateSequence { shadowOf(ctx.application).nextStartedActivity }.first { it.action == action }
    private fun offerUpdate() { api = serve(ApiStub(ApiStub.Update(2, "1.1", "Faster charts", ByteArray(100_000)))) }

    @Test fun startsOnTheLoginScreenWithTheSignalsChannel() {
        run("wait Log in")
        assertNotNull(ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(Push.CHANNEL))
    }

    @Test fun loginShowsTheServersErrorsThenKeepsTheSessionAfterRestart() = run("""
        type User = demo
        click Log in
        wait User and password are required
        type Password = wrong
        click Log in
        wait Wrong user or password
        $login
        restart
        wait demo · user""")

    @Test fun meFillsTheAccountLineAndHandsTheStoredToken() {
        val token = call { Api.call("login", body = JSONObject().put("user", "coach").put("pass", "coach123")) }.getString("token")
        Prefs.saveLogin(ctx, token, "coach", "admin")
        run("restart\nwait coach · admin")
        until("me's token stored") { Prefs.token(ctx) != token && Prefs.token(ctx) == Api.token }
    }

    @Test fun themeSwitchTurnsLightAndHoldsAfterRestart() = run("$login\nclick Dark\nwait Light\nrestart\nwait Light\nclick Light\nwait Dark")

    @Test fun botSwitchShowsAndSetsTheServersState() {
        Api.token = call { Api.call("login", body = JSONObject().put("user", "demo").put("pass", "demo123")) }.getString("token")
        call { Api.call("bot", body = JSONObject().put("on", false)) }
        run(login)
        fun bot() = rule.onAllNodes(hasText("Scanner bot")).fetchSemanticsNodes().single().config[SemanticsProperties.ToggleableState]
        until("bot off") { bot() == ToggleableState.Off }
        run("click Scanner bot")
        until("bot on") { bot() == ToggleableState.On && call { Api.call("me") }.getBoolean("bot") }
    }

    @Test fun logOutStaysLoggedOutAfterRestart() {
        run("$login\nclick Log out\nwait Log in\nrestart\nwait Log in")
        assertNull(Prefs.token(ctx))
    }

    @Test fun eachInstrumentShowsItsOwnAnalysis() {
        run(login)
        for (inst in listOf("NAS100", "XAUUSD")) {
            run("click $inst")
            val a = analysis(inst, "15m")
            run("wait ${verdictOf(a, analysis(inst, "30m")).text}")
            storyOf(a, a.offset).forEach { (k, line) -> run("wait $k: $line") }
        }
    }

    @Test fun brokerPriceCalibratesTheStory() {
        run("$login\nclick NAS100\nwait Futures price")
        val a = analysis("NAS100", "15m")
        run("type Your broker price = ${a.candles!!.lastClose + 12.5}\ndone Your broker price\nwait Calibrated to your broker (+12.50)")
        storyOf(a, 12.5).forEach { (k, line) -> run("wait $k: $line") }
        run("type Your broker price = 12,5x\ndone Your broker price\nwait 12,5x")
        assertEquals(12.5, analysis("NAS100", "15m").offset, 0.0)
        assertEquals(12.5, Prefs.offset(ctx, "NAS100"), 0.0)
    }

    @Test fun addedTradesAreListedAndTotalled() = run("""$login
        $newTrade
        type P&L = 45
        type Confidence = 4
        type Notes = first
        click Save
        wait Confidence 4 ★  first
        click Add trade
        type P&L = 20
        type Notes = second
        click Save
        wait Confidence 3 · over goal  second
        wait Today $65.00""")

    @Test fun editingATradeShowsItsNewValues() {
        run("$login\n$newTrade\ntype P&L = 10\ntype Notes = before\nclick Save\nwait Confidence 3  before")
        run("click before\ntype P&L = 15\ntype Notes = after\nclick Save\nwait Confidence 3  after\nwait $15.00")
        assertEquals(false, shown("before"))
    }

    @Test fun deletingATradeRemovesIt() {
        run("$login\n$newTrade\ntype P&L = 10\ntype Notes = doomed\nclick Save\nwait Confidence 3  doomed\nclick doomed\nclick Delete\nwait Add trade")
        until("trade deleted") { !shown("doomed") }
    }

    @Test fun lossLimitRefusesUntilOverride() = run("""$login
        $newTrade
        type P&L = -45
        click Save
        wait -$45.00
        click Add trade
        type P&L = -5
        type Notes = revenge
        click Save
        wait Daily loss limit reached
        click Override loss limit
        click Save
        wait Confidence 3  revenge""")

    @Test fun anEmptyRequiredFieldShowsAnErrorAndSavesNothing() {
        run("$login\n$newTrade\ntype Instrument =\ntype P&L = 5\nclick Save\nwait instrument is required")
        assertEquals(0, call { Api.call("trades") }.getJSONArray("trades").length())
    }

    @Test fun signalsTabListsTheScannersSignalsNewestFirst() {
        run("$login\nclick Signals\nwait Stop")
        val answer = call { Api.call("signals") }.getJSONArray("signals")
        val expected = List(3) { parseSignal(answer.getJSONObject(it)) }.flatMap { s ->
            listOf("Entry ${fmt(s.inst, s.entry)} · Stop ${fmt(s.inst, s.sl)} · 1:2 ${fmt(s.inst, s.tp2)} · 1:3 ${fmt(s.inst, s.tp3)}",
                "${s.outcome}${if (s.hit2) " · 1:2 hit" else ""}${s.r?.let { " · %+.1fR".format(java.util.Locale.US, it) } ?: ""}")
        }
        var next = 0
        screen(rule).forEach { if (next < expected.size && it == expected[next]) next++ }
        assertEquals(expected.size, next)
    }

    @Test fun loginSendsThisDevicesPushToken() {
        run(login)
        until("token sent") { api.pushTokens["demo"] != null && api.pushTokens["demo"] == Prefs.fcm(ctx) }
    }

    @Test fun aMessagePostsItsNotificationThatOpensTheApp() {
        run("push Gold BUY | Entry 2330")
        val n = notifications(rule).single()
        assertEquals(Push.CHANNEL, n.channelId)
        assertEquals("Gold BUY" to "Entry 2330", n.extras.getString("android.title") to n.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun aDataOnlyMessageWithoutTitlePostsTradeSignal() {
        run("push | Entry 2330")
        assertEquals("Trade signal", notifications(rule).single().extras.getString("android.title"))
    }

    @Test fun aNewTokenIsStoredAndSentAgain() {
        run(login)
        until("first token sent") { api.pushTokens["demo"] != null }
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("rotated")
        assertEquals("rotated", Prefs.fcm(ctx))
        until("new token sent") { api.pushTokens["demo"] == "rotated" }
    }

    @Test fun theBarOffersOnlyANewerBuild() {
        api = serve(ApiStub(ApiStub.Update(1, "1.0", "This build", ByteArray(10))))
        run("$login\nwait Trend")
        assertEquals(false, shown("available"))
    }

    @Test fun downloadHandsTheFileToTheInstaller() {
        offerUpdate()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        run("$login\nwait Update 1.1 available\nwait Faster charts\nclick Download\nwait Tap Install in the Android prompt.\nwait 100%")
        assertEquals("content://com.quavavio.tradejournal.files/updates/update-2.apk", startedActivity(Intent.ACTION_VIEW).data.toString())
    }

    @Test fun installsNotAllowedOrAFailedDownloadSayWhy() {
        offerUpdate()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        run("$login\nwait Update 1.1 available\nclick Download\nwait Allow installs from this app, then tap Install again.")
        assertNotNull(startedActivity(AndroidSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        api.stop()
        run("click Download\nwait Download failed")
    }
}
