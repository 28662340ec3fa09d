/*
 * Renders one lazy-list row for the selected market, with the symbol and a calibration note on the
 * left and a broker-price field on the right. The caller passes in the shared state holders and a
 * coroutine scope. invoke reads the selection and the tick, so the row recomposes when either one
 * changes. Pressing Done parses the typed price and launches submitPrice with it and the shared
 * state.
 */
package com.quavavio.tradejournal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarketsScreenItem(private val sel: MutableState<String>, private val tick: MutableIntState, private val analysis: Analysis?, private val scope: CoroutineScope, private val err: MutableState<String>, private val reload: MutableIntState) {
    @Composable operator fun invoke(item: LazyItemScope) {
        val symbol = sel.value
        // Keyed on the symbol, so switching markets discards the typed text and starts the field
        // empty.
        val offsetInput = remember(symbol) { mutableStateOf("") }
        // Read so this item recomposes whenever the tick changes
        val currentTick = tick.intValue
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(sel.value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // A missing analysis counts as a zero offset, which selects the uncalibrated hints
                // below.
                val off = analysis?.offset ?: 0.0
                Text(when {
                    // Only an offset of exactly 0.0 shows these hints; otherwise, for example,
                    // -3.456 shows as "(-3.46)", and Locale.US keeps the decimal mark a dot.
                    off == 0.0 -> if (sel.value == "XAUUSD") "Gold auto-matched to live spot" else "Futures price \u2014 type broker price + Done"
                    else -> "Calibrated to your broker (${String.format(Locale.US, "%+.2f", off)})"
                }, color = MUT, fontSize = 12.sp)
            }
            // Text that doesn't parse as a Double, empty included, is ignored on Done, so nothing
            // is launched.
            OutlinedTextField(offsetInput.value, { offsetInput.value = it }, Modifier.width(150.dp), label = { Text("Your broker price") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { offsetInput.value.toDoubleOrNull()?.let { v ->
                scope.launch { submitPrice(v, sel, err, offsetInput, reload)
                }
            }
            }), singleLine = true)
        }
    }
}
