/*
 * Immutable bundle of goal bounds, lossLimit, highConf and tz.
 */
package com.quavavio.tradejournal

data class Settings(val goalMin: Double, val goalMax: Double, val lossLimit: Double, val highConf: Int, val tz: String)
