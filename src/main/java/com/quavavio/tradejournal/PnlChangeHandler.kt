package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

private class PnlChangeHandler(private val pnlState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { pnlState.value = it } }
