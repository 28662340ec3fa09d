/*
 * Pairs a nullable side with an integer score.
 */
package com.quavavio.tradejournal

data class Score(val side: String?, val score: Int)
