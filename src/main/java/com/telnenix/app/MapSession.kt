package com.telnenix.app

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

/** Сессия одной карты. Сетка пересобирается из [baseGrid] и штрихов текущего состояния. */
class MapSession(
    val id: String,
    val result: MapResult,
    val base: Bitmap,
    private val baseGrid: Grid,
    st: EditState,
    val log: JSONArray,
    /** тень рельефа; null — теней нет */
    val relief: Bitmap? = null,
) {
    /**
     * Assigning a new state does not rebuild the grid by itself; call rebuildGrid afterwards.
     */
    var state by mutableStateOf(st)
    val undo = ArrayDeque<EditState>()
    var grid by mutableStateOf(baseGrid); private set
    /** цветное превью проходимости по палитре Terrain; пересобирается в [rebuildGrid] */
    var overlay: Bitmap? by mutableStateOf(null); private set
    /** посчитанные ноги */
    var legs: List<Leg> by mutableStateOf(emptyList())
    var routing by mutableStateOf(false)
    /** в разметке есть изменения, ещё не ушедшие на сервер */
    var unsent by mutableStateOf(false)
    /** расчёт плана рогейна */
    var plan: RogainePlan? by mutableStateOf(null)
    /** пути между парами точек плана */
    var planPaths: Map<Pair<Int, Int>, List<Pt>> by mutableStateOf(emptyMap())
    /** план устарел и требует пересчёта */
    var planStale by mutableStateOf(false)
    /** прогресс текущего расчёта; null — расчёта нет */
    var planProgress: Float? by mutableStateOf(null)
    /** номер показываемого варианта */
    var showVariant by mutableStateOf(1)
    /** id точки в фокусе; null — фокуса нет */
    var focusId by mutableStateOf<Int?>(null)

    fun rebuildGrid() {
        // Always starts from baseGrid, so strokes removed from state also vanish from the grid.
        val g = Grid.withStrokes(baseGrid, state.strokes, result.basePxPerMm)
        grid = g
        // раскраска грида по палитре
        val c = IntArray(16) { Terrain.byCode[it].color.toInt() }
        // One pixel per grid cell, w by h; the low byte of each cell code picks its colour from
        // the 16-entry palette.
        overlay = Bitmap.createBitmap(IntArray(g.w * g.h) { c[g.codes[it].toInt() and 0xff] }, g.w, g.h, android.graphics.Bitmap.Config.ARGB_8888)
    }

}
