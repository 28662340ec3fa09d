package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Deletes trade t by id. An auth failure goes to onAuth, and any other exception shows "No
 * connection"; a non-ok answer shows the server's error.
 */
internal class TradeDeleteClick(
    private val scope: CoroutineScope,
    private val t: Trade,
    private val onSaved: () -> Unit,
    private val onAuth: () -> Unit,
    private val errState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // onSaved runs only when the server answers ok; else its error shows.
            try {
                val r = Api.call("trade_delete", body = JSONObject().put("id", t.id))
                if (r.optBoolean("ok")) onSaved() else errState.value = r.optString("error", "Could not delete")
            }
            catch (e: AuthException) { onAuth() } catch (e: Exception) { errState.value = "No connection" }
        }
    }
}
