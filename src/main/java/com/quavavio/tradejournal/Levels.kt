/*
 * Holds a trade's entry, stop-loss, optional target, ratio and extra targets.
 */
package com.quavavio.tradejournal

data class Levels(val entry: Double, val sl: Double, val tp: Double?, val rr: Double?, val tp2: Double? = null, val tp3: Double? = null)
