/*
 * Paints strokes onto a copy of a byte-coded grid: each stroke's width in mm becomes a radius in
 * cells, its points move from base pixels to cells, and every segment is sampled at short steps
 * where stamp paints a disc of the stroke's code.
 */
package com.telnenix.app

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Codes grid: one code per cell. [withStrokes] stamps strokes onto a copy of the
 * base codes, so the base grid stays unchanged.
 */
class Grid(val w: Int, val h: Int, val codes: ByteArray, val cellBasePx: Float) {
    /**
     * Row-major index; masking reads the byte as 0..255.
     */
    fun code(x: Int, y: Int): Int = codes[y * w + x].toInt() and 0xFF

    companion object {
        fun withStrokes(base: Grid, strokes: List<Stroke>, basePxPerMm: Float): Grid {
            if (strokes.isEmpty()) return base
            val c = base.codes.copyOf()
            val f = basePxPerMm / base.cellBasePx
            for (st in strokes) {
                // Radius in cells, at least 0.5; e.g. 10 px/mm, 4 px cells and a 2 mm width give r
                // = 2.5.
                val r = maxOf(0.5f, st.widthMm * f / 2f)
                // convert base px into grid cells
                val pts = st.pts.map { Pt(it.x / base.cellBasePx, it.y / base.cellBasePx) }
                if (pts.size == 1) {
                    stamp(c, base.w, base.h, pts[0].x, pts[0].y, r, st.code)
                }
                for (i in 1 until pts.size) {
                    val a = pts[i - 1]
                    val b = pts[i]
                    val dist = hypot(b.x - a.x, b.y - a.y)
                    // Steps of about r/2, at least 0.5 cells, keep the discs overlapping; a
                    // 10-cell segment with r = 2.5 gives n = 8.
                    val n = maxOf(1, (dist / maxOf(0.5f, r / 2f)).roundToInt())
                    for (t in 0..n) {
                        stamp(c, base.w, base.h, a.x + (b.x - a.x) * t / n, a.y + (b.y - a.y) * t / n, r, st.code)
                    }
                }
            }
            return Grid(base.w, base.h, c, base.cellBasePx)
        }

        private fun stamp(c: ByteArray, w: Int, h: Int, cx: Float, cy: Float, r: Float, code: Int) {
            val r2 = r * r
            for (y in maxOf(0, (cy - r).toInt())..minOf(h - 1, (cy + r).toInt())) {
                for (x in maxOf(0, (cx - r).toInt())..minOf(w - 1, (cx + r).toInt())) {
                    // A cell is painted when its centre lies inside the disc.
                    val dx = x + 0.5f - cx
                    val dy = y + 0.5f - cy
                    if (dx * dx + dy * dy <= r2) {
                        val i = y * w + x
                        if ((c[i].toInt() and 0xFF) != 0) c[i] = code.toByte() // cells with code 0 stay untouched
                    }
                }
            }
        }
    }
}
