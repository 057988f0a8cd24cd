package com.telnenix.app

/**
 * Перестроение маршрута одной ноги: от точки seq[i - 1] до seq[i].
 */
class RerouteLegLoader(
    private val router: Router,
    private val seq: List<Pair<String, Pt>>,
    private val i: Int,
) {
    /**
     * Requires 1 <= i < seq.size. With i = 0, seq[-1] throws.
     */
    fun run(): Leg = router.route(seq[i - 1].first, seq[i].first, seq[i - 1].second, seq[i].second)
}
