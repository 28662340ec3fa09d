/*
 * Draws a candlestick chart of at most the last 80 candles on a Compose Canvas, with a price grid,
 * time labels, the demand and supply order-block zones, and tagged horizontal lines for TP3, TP2,
 * SL and the current price. One local yOf maps any price into the vertical plot area, and every
 * layer uses it after the price range has been fixed from the visible candles. Layers are painted
 * in order, so later ones cover earlier ones: grid and labels, zones, candles, then the level
 * lines. Prices are drawn at their raw value, while every label shows the price plus off.
 */
package com.quavavio.tradejournal

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Candlestick chart with order-block zones, SL/TP2/TP3 lines and the current price line with labels.
 * Drawn with Compose Canvas.
 */
@Composable
fun CandleChart(analysis: Analysis, off: Double, modifier: Modifier = Modifier) {
    val cn = analysis.candles ?: return
    val n = cn.t.size
    // With fewer than 5 candles nothing is drawn, not even an empty box.
    if (n < 5) return
    Canvas(modifier.fillMaxWidth().height(290.dp)) {
        val w = size.width
        val h = size.height
        val padR = 64.dp.toPx()      // right axis labels
        val padB = 22.dp.toPx()      // time axis
        val padT = 8.dp.toPx()
        val maxBars = 80
        // The window holds the newest candles: n=120 gives startIdx 40 and visible 80, while n=50
        // gives startIdx 0 and visible 50.
        val startIdx = (n - maxBars).coerceAtLeast(0)
        val visible = n - startIdx

        var lo = Double.MAX_VALUE
        var hi = -Double.MAX_VALUE
        for (i in startIdx until n) {
            lo = min(lo, cn.l[i])
            hi = max(hi, cn.h[i])
        }
        // Adds 10% margin on both sides, so lo=100 and hi=110 become 99 and 111.
        val pad = (hi - lo) * 0.1
        lo -= pad; hi += pad

        val plotW = w - padR
        val plotH = h - padT - padB
        // Inverts the axis: hi maps to padT and lo to padT+plotH, so with padT=8 and plotH=200 the
        // midpoint price lands at y=108.
        fun yOf(p: Double) = (padT + ((hi - p) / (hi - lo)) * plotH).toFloat()
        val xStep = plotW / visible
        // Each body takes 62% of its slot but never less than 2px.
        val bodyW = max(2f, xStep * 0.62f)

        val labelPaint = Paint().apply { color = MUT.toArgb(); textSize = 10.dp.toPx(); isAntiAlias = true }
        val can = drawContext.canvas.nativeCanvas

        // horizontal grid + price labels on right
        for (k in 0..4) {
            // Five lines split the padded range evenly, including both edges.
            val p = lo + (hi - lo) * k / 4
            val y = yOf(p)
            drawLine(Color(0xFF222A35), Offset(0f, y), Offset(plotW, y), strokeWidth = 1f)
            can.drawText(fmt(analysis.inst, p + off), plotW + 6.dp.toPx(), y + 4.dp.toPx(), labelPaint)
        }
        // time labels
        val span = cn.t[n - 1] - cn.t[startIdx]
        // The date is shown only when the window spans more than 86400, which treats t values as
        // seconds.
        val sdf = SimpleDateFormat(if (span > 86400) "MMM d HH:mm" else "HH:mm",
            Locale.getDefault())
        labelPaint.textAlign = Paint.Align.CENTER
        for (k in 0..2) {
            // Labels sit at the centres of the three thirds: with visible 80 they fall on offsets
            // 13, 40 and 66.
            val idx = (startIdx + (visible * (k + 0.5) / 3).toInt()).coerceAtMost(n - 1)
            can.drawText(sdf.format(Date(cn.t[idx] * 1000)),
                (idx - startIdx + 0.5f) * xStep, h - 6.dp.toPx(), labelPaint)
        }
        labelPaint.textAlign = Paint.Align.LEFT

        // order block zones
        listOf(Triple(analysis.demand, Color(0xFF2ECC8F), "Demand OB"),
               Triple(analysis.supply, Color(0xFFFF5D6C), "Supply OB")).forEach { (z, col, label) ->
            z ?: return@forEach
            // A zone is skipped only when it lies wholly outside the padded range.
            if (z.hi < lo || z.lo > hi) return@forEach
            // Gives -1 when no candle is at or after the zone start, and that case also draws from
            // the left edge.
            val zi = cn.t.indexOfFirst { it >= z.t }
            // zones starting before the visible window are drawn from the left edge
            val zx = if (zi >= 0 && zi >= startIdx) (zi - startIdx + 0.5f) * xStep - xStep / 2 else 0f
            // Clamping keeps zones that poke past the range inside the plot area.
            val y1 = yOf(z.hi).coerceIn(padT, h - padB)
            val y2 = yOf(z.lo).coerceIn(padT, h - padB)
            // Draws a faint fill and then an outline, each at least 2px tall so a thin zone stays
            // visible.
            drawRect(col.copy(alpha = 0.16f),
                Offset(zx, y1), Size(plotW - zx, max(2f, y2 - y1)))
            drawRect(col.copy(alpha = 0.6f),
                Offset(zx, y1), Size(plotW - zx, max(2f, y2 - y1)),
                style = Stroke(width = 1f))
            val zonePaint = Paint().apply { color = col.toArgb(); textSize = 10.dp.toPx(); isAntiAlias = true }
            can.drawText(label, zx + 4.dp.toPx(), y1 + 12.dp.toPx(), zonePaint)
        }

        // candles
        for (i in startIdx until n) {
            // A candle that closes equal to its open counts as rising.
            val up = cn.c[i] >= cn.o[i]
            val col = if (up) Color(0xFF2ECC8F) else Color(0xFFFF5D6C)
            val x = (i - startIdx + 0.5f) * xStep
            drawLine(col, Offset(x, yOf(cn.h[i])), Offset(x, yOf(cn.l[i])), strokeWidth = 1f)
            val yo = yOf(cn.o[i]); val yc = yOf(cn.c[i])
            // Bodies are at least 1px tall, so a flat candle still shows a line.
            drawRect(col, Offset(x - bodyW / 2, min(yo, yc)),
                Size(bodyW, max(1f, abs(yo - yc))))
        }

        // horizontal lines: TP3, TP2, SL and current price
        val lv = analysis.levels
        // Draws a full-width line with a coloured tag in the right padding, and the label text
        // sits on the tag.
        fun line(price: Double?, col: Long, label: String, dashed: Boolean) {
            price ?: return
            // Levels outside the padded candle range are left out rather than clamped, so they
            // never stretch the scale.
            if (price < lo || price > hi) return
            val y = yOf(price)
            val pe = if (dashed) PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f) else null
            drawLine(Color(col), Offset(0f, y), Offset(plotW, y),
                strokeWidth = 1.5f, pathEffect = pe)
            // axis tag
            drawRect(Color(col), Offset(plotW, y - 9.dp.toPx()),
                Size(padR, 18.dp.toPx()))
            val tagPaint = Paint().apply { color = 0xFF0E1116.toInt(); textSize = 10.dp.toPx(); isFakeBoldText = true; isAntiAlias = true }
            can.drawText(label, plotW + 4.dp.toPx(), y + 4.dp.toPx(), tagPaint)
        }
        // SL and targets appear only when a side is set and levels exist.
        if (analysis.side != null && lv != null) {
            line(lv.tp3, 0xFF1D9B6C, "1:3 " + fmt(analysis.inst, lv.tp3?.plus(off)), true)
            line(lv.tp2, 0xFF2ECC8F, "1:2 " + fmt(analysis.inst, lv.tp2?.plus(off)), true)
            line(lv.sl, 0xFFFF5D6C, "SL " + fmt(analysis.inst, lv.sl + off), true)
        }
        // The solid price line is drawn last, so it sits on top of every other line.
        line(analysis.price, 0xFF4F8CFF, fmt(analysis.inst, analysis.price + off), false)
    }
}
