/*
 * Builds an all-pairs travel-time matrix between route nodes. Times come from grid searches run
 * from each node's cell, then are made symmetric and closed with Floyd–Warshall. The build
 * escalates in up to three passes: a k-nearest search, a full search from nodes the start cannot
 * reach, and finally a search with softened fence and no-go paces. Edges found by the last pass
 * are flagged in soft. The next table lets a caller rebuild paths, and unreachable lists the nodes
 * still cut off from node 0.
 */
package com.telnenix.app

import kotlin.math.min

/**
 * Матрица времени между узлами: дейкстры от каждого узла по сетке + Флойд.
 */
class TimeMatrix(
    val n: Int,
    val time: Array<DoubleArray>,   // время в секундах, [i][j]
    val next: Array<IntArray>,      // восстановление пути
    val unreachable: Set<Int>,      // узлы, недоступные от старта 0
    /** Рёбра i→j, найденные только с мягкими скоростями для забора/запретной зоны. */
    val soft: Array<BooleanArray>,
) {
    /** Ребро проходит через запретку/забор. */
    fun isSoft(a: Int, b: Int) = soft[a][b]

    companion object {
        // Темп (мин/км) для забора и запретной зоны в мягком режиме.
        const val SOFT_MIN_PER_KM = 60f
        val SOFT_CODES = intArrayOf(Terrain.FENCE, Terrain.NOGO)

        /** Переопределяет скорость «жёстких» покрытий на SOFT в мягком режиме. */
        fun softSpeeds(speeds: Speeds): Speeds {
            // A code is softened only when both its pace and its crossing cost are infinite.
            // Terrain that is already passable keeps its own speeds.
            var s = speeds
            for (c in SOFT_CODES) if (s.minPerKm[c].isInfinite() && s.crossSec[c].isInfinite())
                s = s.copyWith(c, SOFT_MIN_PER_KM)
            return s
        }

        fun build(
            grid: Grid,
            speeds: Speeds,
            metersPerCell: Double,
            nodes: List<RNode>,          // индекс = id узла; [0] = старт
            k: Int,                      // сколько ближайших целей ищем
            adjust: (from: Int, to: Int) -> Double = { _, _ -> 1.0 },   // множитель стоимости ребра, по умолчанию 1
            progress: (Float) -> Unit,
        ): TimeMatrix {
            fun paceOf(metersPerCell: Double, speeds: Speeds): DoubleArray =
                DoubleArray(Terrain.COUNT) { speeds.paceSecPerCell(it, metersPerCell) }

            val m = nodes.size
            val w = grid.w
            val paceArr = paceOf(metersPerCell, speeds)
            // The fallback is 1.4 times the fastest finite pace. For example, if forest is
            // impassable and the fastest finite pace is 2.0 s/cell, base1 is 2.8. If no pace is
            // finite, base1 is 1.4.
            val base1 = paceArr[Terrain.FOREST].takeIf { it.isFinite() }
                ?: (1.4 * (paceArr.filter { it.isFinite() }.minOrNull() ?: 1.0))

            // Ячейка сетки для каждого узла.
            val cellOf = IntArray(m) { idx ->
                val cx = (nodes[idx].pt.x / grid.cellBasePx).toInt().coerceIn(0, w - 1)
                val cy = (nodes[idx].pt.y / grid.cellBasePx).toInt().coerceIn(0, grid.h - 1)
                // Row-major cell index. Coordinates are clamped, so a node outside the grid maps
                // to the nearest edge cell.
                cy * w + cx
            }
            val targetsAt = HashMap<Int, MutableList<Int>>()
            // Several nodes can share a cell, so each cell keeps a list of the node indices in it.
            for (idx in 0 until m) targetsAt.getOrPut(cellOf[idx]) { mutableListOf() }.add(idx)
            val md = MultiDijkstra(grid, paceArr, base1, targetsAt)

            // Дейкстры от каждого узла до k ближайших целей.
            val dist = Array(m) { DoubleArray(m) { Double.POSITIVE_INFINITY } }
            for (i in 0 until m) {
                dist[i][i] = 0.0
                for ((j, d) in md.run(cellOf[i], i, k)) {
                    // The adjust multiplier scales each found time. min keeps the best value if
                    // the same target is reported more than once.
                    dist[i][j] = min(dist[i][j], adjust(i, j) * d)
                }
                // The Dijkstra phase fills progress from 0 to 0.9; the remaining share is reported
                // only as the final 1.
                progress((i + 1f) / m * 0.9f)
            }
            // Симметризуем: берём меньшее из двух направлений.
            for (i in 0 until m) for (j in i + 1 until m) {
                // After this step dist[i][j] equals dist[j][i], so an edge found in only one
                // direction becomes usable both ways.
                val d = minOf(dist[i][j], dist[j][i]); dist[i][j] = d; dist[j][i] = d
            }
            var (time, next) = floyd(dist)
            // Узлы, недостижимые от старта: повторный поиск от них по всем целям.
            val unres = (1 until m).filter { time[0][it].isInfinite() }
            for (r in unres) {
                for ((j, d) in md.run(cellOf[r], r, m)) {
                    dist[r][j] = min(dist[r][j], d * adjust(r, j))
                    dist[j][r] = dist[r][j]
                }
            }
            // Floyd runs again only when the extra searches could have added edges.
            if (unres.isNotEmpty()) { val fw = floyd(dist); time = fw.first; next = fw.second }
            // Всё ещё недостижимые узлы: поиск с мягкими скоростями для забора и запретной
            // зоны; найденные так рёбра помечаются в soft.
            val soft = Array(m) { BooleanArray(m) }
            // The soft pass uses k targets again and does not apply adjust. It replaces an edge
            // only when it is strictly shorter, and only those replacements are marked soft in
            // both directions.
            val unres2 = (1 until m).filter { time[0][it].isInfinite() }
            if (unres2.isNotEmpty()) {
                val mdS = MultiDijkstra(grid, paceOf(metersPerCell, softSpeeds(speeds)), base1, targetsAt)
                for (r in unres2) {
                    for ((j, d) in mdS.run(cellOf[r], r, k)) {
                        if (d < dist[r][j]) { dist[r][j] = d; dist[j][r] = d; soft[r][j] = true; soft[j][r] = true }
                    }
                }
                val fw = floyd(dist); time = fw.first; next = fw.second
            }
            progress(1f)
            // A node is unreachable if it is still infinite from node 0 after every pass.
            return TimeMatrix(m, time, next,
                (0 until m).filter { time[0][it].isInfinite() }.toSet(), soft)
        }

        /**
         * Works on copies, so the caller's dist stays unchanged. next[i][j] is the first hop from
         * i toward j, or -1 with no path. Because dist[i][i] is 0, next[i][i] is i.
         */
        private fun floyd(d: Array<DoubleArray>): Pair<Array<DoubleArray>, Array<IntArray>> {
            val m = d.size
            val dist = Array(m) { d[it].copyOf() }
            val next = Array(m) { i -> IntArray(m) { j -> if (d[i][j].isFinite()) j else -1 } }
            for (k in 0 until m) for (i in 0 until m) {
                // If i cannot reach k, no path through k can improve row i, so the whole inner
                // loop is skipped.
                val dik = dist[i][k]; if (dik.isInfinite()) continue
                for (j in 0 until m) {
                    val cand = dist[k][j] + dik
                    // The first hop toward j becomes the first hop toward k. Following next
                    // repeatedly from i therefore walks the improved path.
                    if (cand < dist[i][j]) { dist[i][j] = cand; next[i][j] = next[i][k] }
                }
            }
            return dist to next
        }
    }
}
