/*
 * Stores each string it is called with in pnlState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class PnlChangeHandler(private val pnlState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { pnlState.value = it } }
