/*
 * Holds one analysis result: a success flag, an optional error, price figures, named boolean
 * checks, optional levels, zones and candles, and an offset that defaults to zero.
 */
package com.quavavio.tradejournal

data class Analysis(
    val ok: Boolean,
    val error: String?,
    val inst: String,
    val tf: String,
    val price: Double,
    val atr: Double,
    val trend: String,
    val side: String?,
    val checks: Map<String, Boolean>,
    val levels: Levels?,
    val demand: Zone?,
    val supply: Zone?,
    val stale: Boolean,
    val candles: Candles?,
    val offset: Double = 0.0,
)
