package com.telnenix.app

/**
 * Расчёт плана рогейна (без UI). Результат возвращается значением;
 * ход расчёта пишется в [s].planProgress. Если финиш недостижим со старта,
 * бросается исключение.
 */
internal class RogainePlanCompute(
    private val start: Pt,
    private val st: EditState,
    private val finish: Pt,
    private val ctrls: List<Control>,
    private val s: MapSession,
    private val scale: Int,
    private val grid: Grid,
    private val sp: Speeds,
    private val rs: RogaineSettings,
) {
    /**
     * Возвращает (план, пути его ног). Все параметры берёт из полей класса.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod", "MaxLineLength")
    fun compute(): Pair<RogainePlan, Map<Pair<Int, Int>, List<Pt>>> {
        // Without a separate finish, or with the finish on the start, the route returns to node 0.
        val hasFinish = st.finish != null && st.finish != st.start
        val nodes = mutableListOf<RNode>()
        nodes += RNode("С", start, 0, null)
        if (hasFinish) nodes += RNode("Ф", finish, 0, null)
        for (c in ctrls) {
            nodes += RNode(
                (c.code ?: "?").toString(),
                Pt(c.x, c.y),
                c.score,
                c.id,
            )
        }
        // Metres per pixel. For example, scale 10000 and a basePxPerMm/cellBasePx ratio of 2 give
        // 10000 / 1000 / 2 = 5.0.
        val mPerPx = scale / 1000.0 / (s.result.basePxPerMm / s.result.cellBasePx)
        val legAdjust = st.legAdjust
        fun rogaineLegFactor(i: Int, j: Int): Double {
            val a = nodes[i]; val b = nodes[j]
            // A hop without an adjustment keeps factor 1.
            return (legAdjust[rogaineHopKey(a, b)] ?: 1f).toDouble()
        }
        // The matrix build fills progress 0 to 0.6. The solver stages then set 0.65 and 0.85.
        val matrix = TimeMatrix.build(
            grid, sp, mPerPx, nodes, rs.neighbours, ::rogaineLegFactor,
            { p -> s.planProgress = p * 0.6f },
        )
        // Узел 0 — старт. Отдельный финиш — узел 1, иначе финиш совпадает
        // со стартом (узел 0).
        if (matrix.unreachable.contains(if (hasFinish) 1 else 0))
            error("финиш недостижим со старта")
        val solver = RogaineSolver(
            matrix, nodes, st.timeLimitMin * 60.0, st.penaltyPerMin,
            rs.fatiguePctPerHour / 100.0, rs.marginPct / 100.0,
        )
        s.planProgress = 0.65f
        val plan = solver.plan(0, if (hasFinish) 1 else 0, rs.spreadPct / 100.0)
        s.planProgress = 0.85f
        // Пути ног плана: для мягких ног — по мягким скоростям.
        val router = Router(grid, sp, mPerPx)
        val softRouter = Router(grid, TimeMatrix.softSpeeds(sp), mPerPx)
        // If the route has no path, the leg becomes a straight two-point segment.
        val pathOf = { a: Int, b: Int ->
            (if (plan.matrix.isSoft(a, b)) softRouter else router)
                .route("", "", nodes[a].pt, nodes[b].pt).path ?: listOf(nodes[a].pt, nodes[b].pt)
        }
        // пути строим только для ног полного плана и хвостов вариантов
        val pairs = HashSet<Pair<Int, Int>>()
        fun addHops(seq: IntArray) {
            // A sequence with fewer than two nodes adds no legs.
            for (t in 1 until seq.size) pairs += seq[t - 1] to seq[t]
        }
        addHops(plan.full.seq)
        for (v in plan.variants) addHops(v.tail.seq)
        val legCache = pairs.associateWith { (a, b) -> pathOf(a, b) }
        return plan to legCache
    }
}
