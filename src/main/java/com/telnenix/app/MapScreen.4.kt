package com.telnenix.app

import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

private val KP_COLOR = Color(0xFFC800C8)
private val ROUTE_COLOR = Color(0xFFFF00DC)

private fun DrawScope.drawMapCanvas(
    xf: ViewXf,
    result: MapResult,
    bitmap: ImageBitmap,
    showA: Boolean,
    bitmapA: ImageBitmap?,
    showB: Boolean,
    bitmapB: ImageBitmap?,
    showRoutes: Boolean,
    session: MapSession,
    editState: EditState,
    textPaint: Paint,
    outlinePaint: Paint,
    trackState: MutableState<List<Pt>?>,
    mode: Mode,
    dragState: MutableState<Pair<Control, Pt>?>,
) {
    xf.w = size.width; xf.h = size.height
    // first layout: fit the whole map into the canvas and centre it
    if (xf.s == 0f) {
        // Example: a 1000x800 canvas and a 2000x1000 map give s = min(0.5, 0.8) = 0.5, ox = 0 and
        // oy = (800 - 500) / 2 = 150.
        xf.s = minOf(size.width / result.baseW, size.height / result.baseH)
        xf.ox = (size.width - result.baseW * xf.s) / 2f
        xf.oy = (size.height - result.baseH * xf.s) / 2f
    }
    val s = xf.s
    // Everything inside is drawn in base-map pixels, so stroke widths and text sizes are divided
    // by s to keep a fixed on-screen size at any zoom.
    withTransform({
        translate(xf.ox, xf.oy); scale(s, s, pivot = Offset.Zero)
    }) {
        drawImage(bitmap, filterQuality = FilterQuality.Low)
        // Overlay bitmaps hold one pixel per cell, so they are stretched by cellBasePx into base
        // pixels; 100 cells at cellBasePx 4 cover 400 base pixels.
        if (showA && bitmapA != null) drawImage(
            bitmapA, dstSize = IntSize(
                (bitmapA.width * result.cellBasePx).roundToInt(),
                (bitmapA.height * result.cellBasePx).roundToInt()
            ),
            alpha = 0.75f, filterQuality = FilterQuality.None
        )
        if (showB && bitmapB != null) drawImage(
            bitmapB, dstSize = IntSize(
                (bitmapB.width * result.cellBasePx).roundToInt(),
                (bitmapB.height * result.cellBasePx).roundToInt()
            ),
            filterQuality = FilterQuality.None
        )
        // class routes
        if (showRoutes) {
            // The wider white stroke is drawn first so the coloured stroke on top shows a white
            // outline.
            val routeStrokeOut = 7f / s; val routeStrokeIn = 3.5f / s
            for (pl in session.legs) {
                val pts = pl.path ?: continue
                val p = Path()
                // Assumes every non-null path has at least one point; an empty list throws here.
                p.moveTo(pts[0].x, pts[0].y)
                pts.drop(1).forEach { q -> p.lineTo(q.x, q.y) }
                drawPath(
                    p, Color.White, style = Stroke(
                        routeStrokeOut,
                        cap = StrokeCap.Round, join = StrokeJoin.Round
                    )
                )
                drawPath(
                    p, ROUTE_COLOR, style = Stroke(
                        routeStrokeIn,
                        cap = StrokeCap.Round, join = StrokeJoin.Round
                    )
                )
            }
        }
        val plan = session.plan
        // rogaine plan
        if (showRoutes && editState.rogaine && plan != null)
            drawPlan(plan, session.planPaths, session.showVariant, s, session.planStale)
        // drawing track
        trackState.value?.let { tr ->
            val p = Path()
            // As with legs, the track list must not be empty.
            p.moveTo(tr[0].x, tr[0].y)
            tr.drop(1).forEach { q -> p.lineTo(q.x, q.y) }
            drawPath(
                p, Color(Terrain.byCode[mode.code].color or 0xFF000000), style = Stroke(5f / s, cap = StrokeCap.Round)
            )
        }
        // points
        val onPlan = plan?.let { p ->
            (p.full.seq.toList() + p.variants.flatMap { it.tail.seq.toList() })
                .mapNotNull { p.nodes[it].controlId }.toSet()
        } ?: emptySet()
        // apply changes the shared Paint objects passed in, not copies.
        val nPaint = textPaint.apply { textSize = 18f / s }
        val nOutline = outlinePaint.apply { textSize = 18f / s; strokeWidth = 4f / s }
        editState.controls.forEach { c ->
            if (c.deleted) return@forEach
            // a control being dragged is drawn at its drag position
            val (cx, cy) = dragState.value?.let { if (it.first.id == c.id) it else null }?.second
                ?.let { it.x to it.y } ?: (c.x to c.y)
            val mc = Offset(cx, cy)
            drawCircle(Color.White, c.r, mc, style = Stroke(5f / s))
            // In rogaine mode with a plan, controls not visited by the full route or any variant
            // are greyed.
            drawCircle(
                if (editState.rogaine && plan != null && c.id !in onPlan) Color(0xFF888888)
                else if (c.auto) KP_COLOR else Color(0xFF0060FF),
                c.r, mc, style = Stroke(2.5f / s)
            )
            if (session.focusId == c.id) {
                drawCircle(Color(0xFFFFB000), 1.5f * c.r, mc, style = Stroke(6f / s))
            }
            val code = if (editState.rogaine) "${c.code ?: "?"} (${c.score})"
            else if (c.numbers.isNotEmpty()) c.numbers.joinToString("/") else "?"
            val cv = drawContext.canvas.nativeCanvas
            // The outline is drawn before the fill so the fill stays on top.
            cv.drawText(code, cx + c.r * 1.05f, cy - c.r * 0.6f, nOutline)
            cv.drawText(code, cx + c.r * 1.05f, cy - c.r * 0.6f, nPaint)
        }
        // finish / start
        editState.finish?.takeIf { editState.rogaine && it != editState.start }?.let { f ->
            val r = 3f * result.basePxPerMm
            drawCircle(Color.White, r, Offset(f.x.toFloat(), f.y.toFloat()), style = Stroke(5f / s))
            drawCircle(KP_COLOR, r, Offset(f.x.toFloat(), f.y.toFloat()), style = Stroke(2.5f / s))
            drawCircle(KP_COLOR, r * 0.7f, Offset(f.x.toFloat(), f.y.toFloat()), style = Stroke(2.5f / s))
        }
        editState.start?.let { st ->
            val r = 4f * result.basePxPerMm
            val tri = Path().apply {
                moveTo(st.x.toFloat(), (st.y - r).toFloat())
                // 0.87 ≈ cos 30°, so the three vertices form an equilateral triangle inscribed in
                // a circle of radius r.
                lineTo((st.x + 0.87f * r).toFloat(), (st.y + 0.5f * r).toFloat())
                lineTo((st.x - 0.87f * r).toFloat(), (st.y + 0.5f * r).toFloat()); close()
            }
            drawPath(tri, Color.White, style = Stroke(width = 5f / s))
            drawPath(tri, KP_COLOR, style = Stroke(width = 2.5f / s))
        }
    }
}

fun fmtTime(sec: Double): String {
    // Example: 3725.4 s gives "1:02:05"; 125 s gives "2:05".
    val s = sec.roundToInt(); val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}
