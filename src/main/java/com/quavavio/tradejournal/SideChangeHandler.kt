/*
 * Stores each string it is called with in sideState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class SideChangeHandler(private val sideState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { sideState.value = it } }
