/*
 * One signal record: entry, sl, tp2, tp3 and r may be null, and the other fields never are.
 */
package com.quavavio.tradejournal

data class Signal(val id: Int, val ts: Long, val inst: String, val tf: String, val side: String,
                  val strong: Boolean, val score: Int, val entry: Double?, val sl: Double?,
                  val tp2: Double?, val tp3: Double?, val outcome: String, val r: Double?, val hit2: Boolean)
