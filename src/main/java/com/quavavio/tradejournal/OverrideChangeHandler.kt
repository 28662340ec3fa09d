/*
 * Stores each Boolean it is called with in overrideState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class OverrideChangeHandler(private val overrideState: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(it: Boolean) { overrideState.value = it } }
