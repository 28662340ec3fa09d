/*
 * Stores each string it is called with in entryState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class EntryChangeHandler(private val entryState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { entryState.value = it } }
