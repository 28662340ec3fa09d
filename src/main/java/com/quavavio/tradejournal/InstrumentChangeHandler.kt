/*
 * Stores each string it is called with in instState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class InstrumentChangeHandler(private val instState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { instState.value = it } }
