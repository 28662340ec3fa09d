/*
 * Runs the app as a scripted Robolectric test: construction starts an ApiStub and records its
 * address in the tj.api property, then the Compose rule launches MainActivity and run feeds the
 * steps file to steps. Each step line is split into a command and an argument and turned into a
 * Compose test action, a push delivered to PushService, or a printout. After every step the test
 * waits for the UI to go idle. until polls for text on screen and dumps every visible string when
 * it times out.
 */
package com.quavavio.tradejournal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.quavavio.tradejournal.stub.ApiStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

typealias Host = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The app's start here: MainActivity under Robolectric, with the API stand-in of stubs/ running and
 * Api pointed at it, driven by the steps file that -Dsteps names (see README.md).
 */
@RunWith(AndroidJUnit4::class)
class Start {
    init {
        // Construction order places this block before rule, so the stub is running before the
        // activity starts. If -Dupdate names a file, its bytes are served as a version 2 update;
        // otherwise the stub offers none.
        serve(ApiStub(System.getProperty("update")?.let { ApiStub.Update(2, "1.1", "A newer build", File(it).readBytes()) }))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Without -Dsteps, File receives null and the run fails at once.
    @Test fun run() = steps(rule, File(System.getProperty("steps")).readText())

    companion object {
        /** Starts a stand-in and points Api at it. */
        fun serve(stub: ApiStub) = stub.also { System.setProperty("tj.api", it.start()) }

        // Gathers the editable text, then the plain text, of every node in the unmerged tree;
        // print and until's timeout message use it.
        fun screen(rule: Host) = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n ->
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList())
            }

        fun shown(rule: Host, text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

        fun notifications(rule: Host) =
            shadowOf(rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

        /** Waits up to 15 s for done; Api's answers come back through the main looper, which waitForIdle runs. */
        fun until(rule: Host, what: String, done: () -> Boolean) {
            // done is checked before the deadline, so a condition that already holds returns
            // without sleeping.
            val end = System.currentTimeMillis() + 15_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "\"$what\" not shown in:\n" + screen(rule).joinToString("\n") }
                Thread.sleep(20)
                rule.waitForIdle()
            }
        }

        /** Runs the steps, one a line; a `wait` that times out fails the run. */
        fun steps(rule: Host, text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val (cmd, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            // For "type Amount = 12": cmd is "type", arg is "Amount = 12", a is "Amount" and b is
            // "12". The appended "" means "print" still yields arg "".
            val (a, b) = (arg.split("=", limit = 2).map { it.trim() } + "").let { it[0] to it[1] }
            // Matches a text-input node whose text matches a; onNode fails if none or several
            // match.
            val field = hasText(a) and hasSetTextAction()
            when (cmd) {
                "type" -> rule.onNode(field).performTextReplacement(b)
                "done" -> rule.onNode(field).performImeAction()
                "click" -> rule.onAllNodes(hasText(arg, substring = true)).onFirst().performClick()
                "wait" -> until(rule, arg) { shown(rule, arg) }
                "print" -> println(screen(rule).joinToString("\n", "---- screen\n"))
                "restart" -> rule.activityRule.scenario.recreate()
                "push" -> {
                    // "Sale | Done" sends a notification message with title "Sale". "| Done" has
                    // an empty title, so it sends a data-only message with body "Done".
                    val (title, body) = (arg.split("|", limit = 2).map { it.trim() } + "").let { it[0] to it[1] }
                    val message = if (title.isEmpty()) RemoteMessage(mapOf("body" to body))
                    else RemoteMessage(emptyMap(), RemoteMessage.Notification(title, body))
                    // Delivers the message straight to a freshly created PushService.
                    Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(message)
                }
                "notifications" -> notifications(rule).forEach {
                    // Prints null for a notification that has no title or text extra.
                    println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}")
                }
                else -> error("Unknown step: $line")
            }
            // Lets the UI settle, so the next step sees this step's effects.
            rule.waitForIdle()
        }
    }
}
