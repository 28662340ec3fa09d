/*
 * Parallel candle arrays that share each index; lastClose is zero when there are no closes.
 */
package com.quavavio.tradejournal

data class Candles(
    val t: LongArray,
    val o: DoubleArray,
    val h: DoubleArray,
    val l: DoubleArray,
    val c: DoubleArray,
) {
    val lastClose: Double get() = if (c.isEmpty()) 0.0 else c.last()
}
