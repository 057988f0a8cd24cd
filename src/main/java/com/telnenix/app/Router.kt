/*
 * Finds the fastest grid path between two pixel points with A*, searching only a box around both
 * ends. Step cost averages the two cells' paces; the path is traced back, measured in metres and
 * thinned.
 */
package com.telnenix.app

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Быстрейший путь A*: темп в сек на клетку по кодам ячеек, эвристика — быстрейший темп. */
class Router(private val grid: Grid, speeds: Speeds, private val metersPerCell: Double) {
    private val pace = DoubleArray(16) { speeds.paceSecPerCell(it, metersPerCell) }
    /**
     * Straight-line cell distance times the smallest finite pace never exceeds the true remaining
     * cost; with no finite pace it falls back to 1.0.
     */
    private val minPace = pace.filter { it.isFinite() }.minOrNull() ?: 1.0

    fun route(fromName: String, toName: String, a: Pt, b: Pt): Leg {
        val cb = grid.cellBasePx
        val ax = (a.x / cb).toInt().coerceIn(0, grid.w - 1)
        val ay = (a.y / cb).toInt().coerceIn(0, grid.h - 1)
        val bx = (b.x / cb).toInt().coerceIn(0, grid.w - 1)
        val by = (b.y / cb).toInt().coerceIn(0, grid.h - 1)
        // bbox с запасом под обходы препятствий
        val margin = maxOf(150, (hypot((ax - bx).toDouble(), (ay - by).toDouble()) * 0.8).toInt())
        val x0 = maxOf(0, min(ax, bx) - margin); val x1 = minOf(grid.w - 1, max(ax, bx) + margin)
        val y0 = maxOf(0, min(ay, by) - margin); val y1 = minOf(grid.h - 1, max(ay, by) + margin)
        val bw = x1 - x0 + 1; val bh = y1 - y0 + 1
        // Local id = (y - y0) * bw + (x - x0); impassable codes keep an infinite pace.
        val t = DoubleArray(bw * bh) { val x = x0 + it % bw; val y = y0 + it / bw; pace[grid.code(x, y)] }
        val startId = (ay - y0) * bw + (ax - x0)
        val endId = (by - y0) * bw + (bx - x0)
        // старт и финиш проходимы всегда: темп кода 4 или запасной
        val sp = pace[4].takeIf { it.isFinite() } ?: minPace * 1.4
        // Overriding both ends lets a point on an impassable cell still start or finish.
        t[startId] = sp; t[endId] = sp

        val dist = DoubleArray(bw * bh) { Double.POSITIVE_INFINITY }
        val prev = IntArray(bw * bh) { -1 }
        val closed = BooleanArray(bw * bh)
        val heap = Heap()
        fun h(id: Int) = hypot((id % bw - endId % bw).toDouble(), (id / bw - endId / bw).toDouble()) * minPace
        dist[startId] = 0.0; heap.push(h(startId), startId)

        val dx = intArrayOf(-1, 0, 1, -1, 1, -1, 0, 1)
        val dy = intArrayOf(-1, -1, -1, 0, 0, 1, 1, 1)
        val dstep = DoubleArray(8) { if (dx[it] != 0 && dy[it] != 0) sqrt(2.0) else 1.0 }

        while (heap.size > 0) {
            val cur = heap.pop()
            // A cell can be pushed several times; stale entries are skipped once closed.
            if (closed[cur]) continue
            closed[cur] = true
            if (cur == endId) break
            val cx = cur % bw; val cy = cur / bw
            val ct = t[cur]
            for (k in 0 until 8) {
                val nx = cx + dx[k]; val ny = cy + dy[k]
                if (nx < 0 || ny < 0 || nx >= bw || ny >= bh) continue
                val id = ny * bw + nx
                val tn = t[id]
                if (tn.isInfinite() || closed[id]) continue
                // Step length times the mean pace of both cells: a diagonal between paces 2 and 4
                // costs √2 × 3 ≈ 4.24 s.
                val nd = dist[cur] + dstep[k] * ((ct + tn) / 2)
                if (nd < dist[id]) { dist[id] = nd; prev[id] = cur; heap.push(nd + h(id), id) }
            }
        }
        // NaN time and metres mark an unreachable pair.
        if (dist[endId].isInfinite()) return Leg(fromName, toName, null, Double.NaN, Double.NaN, 0.0)

        val path = ArrayList<Int>()
        var c = endId
        while (c != -1) { path.add(c); c = prev[c] }
        path.reverse()
        var meters = 0.0; var onPath = 0
        for (i in path.indices) {
            val cx = path[i] % bw + x0; val cy = path[i] / bw + y0
            grid.code(cx, cy).let { if (it == 9 || it == 10) onPath++ }
            if (i > 0) {
                val px = path[i - 1] % bw + x0; val py = path[i - 1] / bw + y0
                // Consecutive cells differ by one step, so a coordinate sum of 2 means a diagonal.
                meters += (if (abs(px - cx) + abs(py - cy) == 2) sqrt(2.0) else 1.0) * metersPerCell
            }
        }
        val points = path.map {
            Pt((it % bw + x0 + 0.5f) * cb, (it / bw + y0 + 0.5f) * cb)
        }
        // The last value is the share of path cells with code 9 or 10.
        return Leg(fromName, toName, simplify(points), dist[endId], meters, onPath.toDouble() / path.size)
    }

    private fun simplify(p: List<Pt>): List<Pt> {
        if (p.size < 3) return p
        val out = ArrayList<Pt>()
        out.add(p[0])
        for (i in 1 until p.size - 1) {
            val a = out.last(); val m = p[i]; val b = p[i + 1]
            val cross = abs((m.x - a.x) * (b.y - a.y) - (m.y - a.y) * (b.x - a.x))
            // The cross product is twice the triangle area, measured from the last kept point, so
            // slow drift builds up until a point is kept.
            if (cross > grid.cellBasePx * 0.5f * grid.cellBasePx) out.add(m)
        }
        out.add(p.last())
        return out
    }
}
