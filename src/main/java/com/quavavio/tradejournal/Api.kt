/*
 * Sends one HTTP request per call on the IO dispatcher: a GET when there is no body, otherwise a
 * JSON POST, with the shared token attached when it is set. Every response comes back as JSON with
 * its status added, except that a 401 outside login throws AuthException.
 */
package com.quavavio.tradejournal

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Thin caller over the v1 REST API. */
object Api {
    private const val BASE = "https://api.journal.example/index.php"
    private const val UA = "Mozilla/5.0 (Linux; Android 14) TradeJournalApp/1.0"

    /**
     * Volatile so that a token set from one coroutine is seen by the next call, on whatever IO
     * thread it runs.
     */
    @Volatile var token: String? = null

    suspend fun call(res: String, query: String = "", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // query is appended raw after r, so it must start with & and already be URL-encoded.
            // The system property tj.api points the app at another server, such as the stand-in.
            val conn = URL("${System.getProperty("tj.api") ?: BASE}?p=v1&r=$res$query").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    setRequestProperty("User-Agent", UA)
                    token?.let { setRequestProperty("X-Auth-Token", it) }
                    if (body != null) {
                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = conn.responseCode
                // HttpURLConnection throws from inputStream for error statuses, so codes from 400
                // up are read from errorStream instead.
                val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader()?.readText().orEmpty()
                // A failed login keeps its 401 body, so the caller sees the server's message.
                if (code == 401 && res != "login") throw AuthException()
                // A body that is not JSON, such as an HTML error page, becomes an error object.
                val json = try { JSONObject(text) } catch (_: Exception) {
                    JSONObject().put("error", "Unexpected response from server")
                }
                json.apply { put("_code", code) }
            } finally {
                // Runs on every exit path, including AuthException.
                conn.disconnect()
            }
        }
}
