/*
 * Stores each string it is called with in notesState, replacing the previous value.
 */
package com.quavavio.tradejournal

import androidx.compose.runtime.MutableState

internal class NotesChangeHandler(private val notesState: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { notesState.value = it } }
