/*
 * Stores each string it is called with in confState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class ConfidenceChangeHandler(private val confState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { confState.value = it } }
