/*
 * Plans a rogaine route over a precomputed time matrix. eval scores a target order by expanding
 * hops through next and summing fatigue-scaled leg times; solve searches orders with greedy
 * insertion, improve and a seeded ruin-and-recreate loop; plan runs solve for the whole course,
 * then re-solves the part after a late control from three arrival times. pre marks vertices
 * already visited so their points count once.
 */
package com.telnenix.app

import kotlin.math.ceil
import kotlin.random.Random

/**
 * Решалка рогейна по попарной матрице времён TimeMatrix (next — для развёртки
 * перехода в промежуточные вершины).
 *
 * Скоринг: сумма очков посещённых КП минус штраф за минуту опоздания.
 * Опоздание сверх maxLateMin даёт заведомо проигрышный счёт.
 */
class RogaineSolver(
    private val m: TimeMatrix,
    private val nodes: List<RNode>,          // индекс = id вершины в m
    private val limit: Double,                // лимит, сек
    private val penaltyPerMin: Int,           // очки за минуту опоздания
    private val fatiguePerHour: Double,
    private val margin: Double,
    private val iterations: Int = 600,
    private val maxLateMin: Int = 10,         // дальше — заведомо проигрышный счёт
) {
    /**
     * Leg time grows with margin and elapsed time: 600 s at margin 0.1, fatigue 0.05 per hour and
     * t = 7200 s gives 600 × 1.1 × 1.1 = 726 s.
     */
    private fun leg(a: Int, b: Int, t: Double): Double =
        m.time[a][b] * (1.0 + margin) * (1.0 + fatiguePerHour * t / 3600.0)

    /** Старт → targets → конец. Результат несёт полную развёртку переходов по next. */
    fun eval(start: Int, end: Int, targets: List<Int>, t0: Double, pre: BooleanArray): RPlan {
        // Intermediate vertices are appended too, so full can hold vertices absent from targets.
        val full = ArrayList<Int>(targets.size * 2 + 2).apply {
            add(start)
            var a = start
            for (t in targets + end) { expand(a, t, this); a = t }
        }
        // The start at index 0 is never scored; later vertices score once, and only if not already
        // in pre.
        var seen = pre.copyOf()
        var t = t0; var score = 0
        val arr = DoubleArray(full.size).also { it[0] = t0 }
        for (i in 1 until full.size) {
            t += leg(full[i - 1], full[i], t); arr[i] = t
            if (!seen[full[i]]) { seen[full[i]] = true; score += nodes[full[i]].score }
        }
        // Rounded up to whole minutes: 61 s over the limit counts as 2.
        val late = if (t > limit) ceil((t - limit) / 60.0).toInt() else 0
        // Beyond maxLateMin the score drops near Int.MIN_VALUE / 2, so better rejects it against
        // any plan inside the window.
        val pen = if (late > maxLateMin) Int.MIN_VALUE / 2 - late else score - penaltyPerMin * late
        return RPlan(full.toIntArray(), arr, score, t, late, pen, score - penaltyPerMin * late)
    }

    /**
     * A negative next entry appends to directly and stops.
     */
    private fun expand(from: Int, to: Int, out: MutableList<Int>) {
        var v = from
        while (v != to) {
            v = m.next[v][to]
            if (v < 0) { out.add(to); return }
            out.add(v)
        }
    }

    /**
     * On equal score the plan shorter by more than a microsecond wins.
     */
    private fun better(a: RPlan, b: RPlan) =
        a.score > b.score || (a.score == b.score && a.time < b.time - 1e-6)

    private fun visitedSet(p: RPlan, pre: BooleanArray): BooleanArray =
        pre.copyOf().also { s -> for (v in p.seq) s[v] = true }

    /** Жадная вставка по «очко за сек», 2-opt и удаление КП, затем ruin & recreate. */
    fun solve(start: Int, end: Int, t0: Double, pre: BooleanArray, seed: Int = 1): Pair<List<Int>, RPlan> {
        val cands = (0 until m.n)
            .filter { nodes[it].score > 0 && !pre[it]
                    && it !in m.unreachable && it != start && it != end }
        val rnd = Random(seed)

        // Removes one to three consecutive targets at a random position for greedy to refill.
        fun ruin(list: MutableList<Int>) {
            if (list.isEmpty()) return
            val k = minOf(list.size, 1 + rnd.nextInt(3))
            val at = rnd.nextInt(list.size - k + 1)
            repeat(k) { list.removeAt(at) }
        }

        var cur = improve(start, end, t0, pre, greedy(start, end, t0, pre, cands, emptyList()))
        var curP = eval(start, end, cur, t0, pre)
        // Each round perturbs the best plan so far; the fixed seed makes runs repeatable.
        repeat(iterations) {
            val gen = improve(start, end, t0, pre,
                greedy(start, end, t0, pre, cands, cur.toMutableList().also { ruin(it) }))
            val p = eval(start, end, gen, t0, pre)
            if (better(p, curP)) { cur = gen; curP = p }
        }
        return cur to curP
    }

    private fun greedy(start: Int, end: Int, t0: Double, pre: BooleanArray,
                       cands: List<Int>, init: List<Int>): MutableList<Int> {
        val list = init.toMutableList()
        var cur = eval(start, end, list, t0, pre)
        while (true) {
            val seen = visitedSet(cur, pre)
            var bestP: RPlan? = null; var bestList: List<Int>? = null; var bestRatio = 0.0
            for (c in cands) {
                if (seen[c]) continue
                for (i in 0..list.size) {
                    val test = list.toMutableList().also { it.add(i, c) }
                    val p = eval(start, end, test, t0, pre)
                    if (p.score <= cur.score) continue
                    // Extra time is floored at one second: +20 points for 100 s more gives 0.2.
                    val ratio = (p.score - cur.score) / maxOf(1.0, p.time - cur.time)
                    if (ratio > bestRatio) { bestRatio = ratio; bestP = p; bestList = test }
                }
            }
            if (bestList == null) return list
            list.clear(); list.addAll(bestList); cur = bestP!!
        }
    }

    private fun improve(start: Int, end: Int, t0: Double, pre: BooleanArray,
                        list: MutableList<Int>): MutableList<Int> {
        var cur = eval(start, end, list, t0, pre)
        var improved = true
        while (improved) {
            improved = false
            // j starts at i + 2, so each reversal swaps at least two targets.
            for (i in 0 until list.size - 1) for (j in i + 2..list.size) {
                val test = list.toMutableList().also { it.subList(i, j).reverse() }
                val p = eval(start, end, test, t0, pre)
                if (better(p, cur)) { list.clear(); list.addAll(test); cur = p; improved = true }
            }
            // k advances only on rejection, since an accepted removal shifts the next target into
            // slot k.
            var k = 0
            while (k < list.size) {
                val test = list.toMutableList().also { it.removeAt(k) }
                val p = eval(start, end, test, t0, pre)
                // удаление принимается, если план без КП не хуже
                if (!better(cur, p)) { list.clear(); list.addAll(test); cur = p; improved = true }
                else k++
            }
        }
        return list
    }

    /**
     * Полный маршрут от старта до финиша; с первого КП, куда приходим не раньше
     * 75% лимита, — три варианта продолжения при разном времени прибытия на него.
     */
    fun plan(start: Int, finish: Int, spread: Double): RogainePlan {
        val total = solve(start, finish, 0.0, BooleanArray(m.n)).second
        // Первый КП маршрута (не старт и не финиш), куда приходим не раньше 75% лимита.
        val fold = (1 until total.seq.size - 1).firstOrNull {
            // The node needs a controlId, so pass-through vertices never become the fold.
            total.arrive[it] >= limit * 0.75 && nodes[total.seq[it]].controlId != null
        }
        val unreach = m.unreachable.map { nodes[it].name }
        if (fold == null) {
            return RogainePlan(nodes, m, total, null, emptyList(), unreach, limit)
        }
        // The prefix keeps the fold vertex, which is also the first vertex of each tail.
        val pref = total.seq.copyOfRange(0, fold + 1)
        val pre = BooleanArray(m.n).also { s -> for (v in pref) s[v] = true }
        // Summed over distinct vertices.
        val prefPoints = pref.toSet().sumOf { nodes[it].score }

        val t2 = total.arrive[fold]
        // Spread 0.1 and arrival 8000 s give starts 7200, 8000 and 8800 s.
        val tFast = (1 - spread) * t2
        val tPlan = t2
        val tSlow = t2 * (1 + spread)
        val starts = listOf(tFast, tPlan, tSlow)
        val labels = listOf("Быстрее плана", "По плану", "Медленнее плана")
        // Variant i spans splits[i] to splits[i + 1]: fast up to 7600, planned 7600 to 8400, slow
        // from 8400.
        val splits = listOf(
            null,
            (tFast + tPlan) / 2, (tPlan + tSlow) / 2,
            null,
        )
        val variants = starts.mapIndexed { i, t ->
            val plan = solve(pref[fold], finish, t, pre, seed = 7 + i).second
            Variant(labels[i], splits[i], splits[i + 1], plan,
                prefPoints + plan.points, prefPoints + plan.net)
        }
        // The planned variant becomes the main route; its first element repeats the fold vertex
        // and is dropped when joining.
        val spine = variants[1].tail
        val full = RPlan(
            seq = pref + spine.seq.copyOfRange(1, spine.seq.size),
            arrive = total.arrive.copyOfRange(0, fold + 1) +
                spine.arrive.copyOfRange(1, spine.arrive.size),
            points = prefPoints + spine.points,
            time = spine.time, late = spine.late,
            score = prefPoints + spine.score,
            net = prefPoints + spine.net,
        )
        return RogainePlan(nodes, m, full, fold, variants, unreach, limit)
    }
}
