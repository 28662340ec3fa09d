/*
 * Builds a trade JSON object from the form's state holders and posts it through Api.call("trade"),
 * adding id when an existing trade t is given; busyState stays true while the request runs.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TradeSaveClick(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val t: Trade?,
    private val onSaved: () -> Unit,
    private val onAuth: () -> Unit,
    private val dtState: MutableState<String>,
    private val instState: MutableState<String>,
    private val sideState: MutableState<String>,
    private val tfState: MutableState<String>,
    private val pnlState: MutableState<String>,
    private val confState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val overrideState: MutableState<Boolean>,
    private val entryState: MutableState<String>,
    private val errState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        busyState.value = true
        scope.launch {
            try {
                // Pnl and confidence must parse as numbers, and a parse failure falls into the
                // generic catch, which shows "No connection".
                val o = JSONObject().put("date", dtState.value.trim())
                    .put("instrument", instState.value).put("side", sideState.value).put("tf", tfState.value)
                    .put("pnl", pnlState.value.toDouble()).put("confidence", confState.value.toInt())
                    .put("notes", notesState.value).put("override", overrideState.value)
                // Entry is optional, so "1.25" is sent as 1.25, while blank or non-numeric text
                // leaves the key out.
                if (entryState.value.toDoubleOrNull() != null) o.put("entry", entryState.value.toDouble())
                if (t != null) o.put("id", t.id)
                val r = Api.call("trade", body = o)
                // The server's message takes priority over its error, and "Could not save" is the
                // last fallback.
                if (r.optBoolean("ok")) onSaved() else errState.value = r.optString("message", r.optString("error", "Could not save"))
            } catch (e: AuthException) { onAuth() } catch (e: Exception) { errState.value = "No connection" }
            // This line runs after both catches as well, so an auth failure or any other error
            // also clears the busy flag.
            busyState.value = false
        }
    }
}
