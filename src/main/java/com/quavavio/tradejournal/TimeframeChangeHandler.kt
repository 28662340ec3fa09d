/*
 * Stores each string it is called with in tfState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class TimeframeChangeHandler(private val tfState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { tfState.value = it } }
