/*
 * Stores each Int it is called with in pctState through intValue, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableIntState

internal class PercentChangeHandler(private val pctState: MutableIntState) : (Int) -> Unit { override fun invoke(it: Int) { pctState.intValue = it } }
