package com.telnenix.app

import kotlin.math.sqrt

/** Дейкстра от одной ячейки до k ближайших целей; ячейки с целями стоят как [forest],
 *  остальные — по [pace] для кода ячейки. */
internal class MultiDijkstra(val grid: Grid, val pace: DoubleArray, val forest: Double, val byCell: Map<Int, List<Int>>) {
    private var round = 0
    private val n = grid.w * grid.h
    private val dist = FloatArray(n)
    /** номер прогона, в котором ячейка получила dist: массивы не чистятся между прогонами */
    private val stamp = IntArray(n)
    /** двоичная куча на двух параллельных массивах без упаковки */
    private val heapK = FloatArrayList()
    private val heapV = IntArrayList()

    /** идёт от src и собирает цели в порядке приближения, пока их не k или не кончится куча.
     *  [self] — цель, которую не собираем. Закрытая ячейка хранит расстояние со знаком минус. */
    fun run(src: Int, self: Int, k: Int): List<Pair<Int, Double>> {
        // A new round makes every stamp from earlier runs count as unvisited, without clearing the
        // arrays.
        round++
        val w = grid.w; val h = grid.h
        val out = ArrayList<Pair<Int, Double>>()
        heapK.clear(); heapV.clear()
        dist[src] = 0f; stamp[src] = round; push(0f, src)
        val diag = sqrt(2.0)
        while (heapV.size > 0) {
            val (dd, i) = pop()
            if (stamp[i] != round) continue
            // A closed cell holds a negative dist, so any later heap copy of it is skipped here.
            if (dd > dist[i]) continue            // устаревшая запись кучи
            // The -1 keeps a zero distance negative, so the source cell also counts as closed.
            dist[i] = -dd - 1f                    // отрицательное значение — ячейка закрыта
            byCell[i]?.let { rots ->
                for (c in rots) if (c != self) out.add(c to dd.toDouble())
                // All targets in a cell are added together, so the result can hold more than k
                // entries.
                if (out.size >= k) return out     // целей достаточно
            }
            val x = i % w; val y = i / w
            val curCost = cellCost(i)
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = x + dx; val ny = y + dy
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                val ni = ny * w + nx
                // закрытая ячейка
                if (stamp[ni] == round && dist[ni] < 0f) continue
                val nc = cellCost(ni)
                if (nc.isInfinite()) continue             // непроходимо
                // The step cost is the mean pace of both cells, times sqrt 2 on diagonals. For
                // example, paces 2 and 4 diagonally give 3 × 1.414 ≈ 4.24.
                val step = (curCost + nc) / 2 * (if (dx != 0 && dy != 0) diag else 1.0)
                val nd = (dd + step).toFloat()
                if (stamp[ni] != round || nd < dist[ni]) {
                    stamp[ni] = round; dist[ni] = nd
                    push(nd, ni)
                }
            }
        }
        return out
    }

    /**
     * Target cells always cost forest, whatever their terrain code.
     */
    private fun cellCost(i: Int) = if (i in byCell) forest else pace[grid.codes[i].toInt() and 0xff]

    private fun push(k: Float, v: Int) {
        heapK.add(k); heapV.add(v)
        var j = heapV.size - 1
        while (j > 0) {
            val pj = (j - 1) / 2
            if (heapK[pj] <= k) break
            heapK[j] = heapK[pj]; heapV[j] = heapV[pj]; j = pj
        }
        heapK[j] = k; heapV[j] = v
    }

    private fun pop(): Pair<Float, Int> {
        val dd = heapK[0]; val v = heapV[0]
        // The last entry fills the root and sinks until neither child is smaller.
        val lk = heapK.removeLast(); val lv = heapV.removeLast()
        val n = heapV.size
        if (n > 0) {
            var j = 0
            while (true) {
                var ch = 2 * j + 1; if (ch >= n) break
                if (ch + 1 < n && heapK[ch + 1] < heapK[ch]) ch++
                if (heapK[ch] >= lk) break
                heapK[j] = heapK[ch]; heapV[j] = heapV[ch]; j = ch
            }
            heapK[j] = lk; heapV[j] = lv
        }
        return dd to v
    }
}
