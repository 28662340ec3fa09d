/*
 * Stores each string it is called with in dtState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class DateChangeHandler(private val dtState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { dtState.value = it } }
