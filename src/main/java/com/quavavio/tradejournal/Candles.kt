package com.quavavio.tradejournal

/**
 * Arrays compare by reference, so generated equals and hashCode ignore their contents.
 */
data class Candles(
    val t: LongArray,
    val o: DoubleArray,
    val h: DoubleArray,
    val l: DoubleArray,
    val c: DoubleArray,
)
