package com.telnenix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Пересчитывает ноги дистанции по очереди в фоне, применяя ручные поправки,
// и после каждой ноги публикует промежуточный список.
suspend fun Vm.reroute(s: MapSession, grid: Grid, sp: Speeds, scale: Int, st: EditState) {
    val pxPerMm = s.result.basePxPerMm / s.result.cellBasePx
    // Metres per pixel: a scale of 10000 with 4 px/mm gives 10 / 4 = 2.5.
    val mpp = scale / 1000.0 / pxPerMm
    val router = Router(grid, sp, mpp)
    val seq = courseSequence(st)
    val legs = mutableListOf<Leg>()
    for (i in 1 until seq.size) {
        var leg = withContext(Dispatchers.Default) { RerouteLegLoader(router, seq, i).run() }
        leg = st.legAdjust[classicLegKey(leg.from, leg.to)]?.let { f -> leg.withFactor(f) } ?: leg
        legs += leg
        // Publishes a fresh copy after each leg so observers see partial progress.
        s.legs = legs.toList()
    }
    s.legs = legs
    s.routing = false
}
