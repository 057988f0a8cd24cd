package com.telnenix.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlin.math.hypot

/** Нумерация имеет смысл только если она НЕПРЕРЫВНАЯ от 1 и все КП прорисованы номерами.
 *  Составное КП = несколько номеров — это нормально. Иначе список проблем для
 *  предупреждения; null = всё в порядке. */
private fun courseProblems(st: EditState): String? {
    // работаем только с активными контролами
    val cps = st.controls.filter { !it.deleted }
    val allNums = cps.flatMap { it.numbers }
    // With no numbers on any control there is nothing to check, so no warning is shown.
    if (allNums.isEmpty()) return null
    // A number shared by two controls, or repeated within one control, is reported, while a
    // control carrying several different numbers is not.
    val dup = allNums.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.sorted()
    // Numbers above the control count plus 5 are ignored when finding the top of the range, so one
    // stray large number does not flood the gap list. With 10 controls, numbers up to 15 count and
    // 99 is skipped.
    val maxN = allNums.filter { it <= cps.size + 5 }.maxOrNull() ?: 0
    val gaps = (1..maxN).filter { it !in allNums }
    val noNum = cps.count { it.numbers.isEmpty() }
    return listOfNotNull(
        dup.takeIf { it.isNotEmpty() }?.let { "повторяются номера ${it.joinToString()}" },
        gaps.takeIf { it.isNotEmpty() }?.let { "нет номеров ${it.joinToString()}" },
        noNum.takeIf { it > 0 }?.let { "КП без номера: $it" },
    ).takeIf { it.isNotEmpty() }?.joinToString("; ", prefix = "Проверьте: ")
}

/** Ближайший к точке контрол в радиусе захвата. */
internal fun hitControl(st: EditState, p: Pt, minR: Float): Control? =
    st.controls.filter { !it.deleted }
        .map { it to hypot((it.x - p.x).toDouble(), (it.y - p.y).toDouble()).toFloat() }
        .filter { it.second <= maxOf(it.first.r * 1.4f, minR) }
        .minByOrNull { it.second }?.first

/** Холст: подложка, оверлей и рельеф + интерактив сессии. */
@Composable
private fun MapCanvas(
    vm: Vm,
    session: MapSession,
    xf: ViewXf,
    mode: Mode,
    showTerrain: Boolean,
    showRoute: Boolean,
    showRelief: Boolean,
    onTap: (Pt) -> Unit,
) {
    val st = session.state
    val r = session.result
    // Bitmap-слои пересоздаются только при смене источника.
    val baseBmp = remember(session.base) { session.base.asImageBitmap() }
    // The overlay and relief may be absent, and then their bitmaps stay null.
    val inkBmp = remember(session.overlay) { session.overlay?.asImageBitmap() }
    val reliefBmp = remember(session.relief) { session.relief?.asImageBitmap() }
    val selCp = remember { mutableStateOf<Control?>(null) }
    val findIndex = remember { mutableStateOf<Int?>(null) }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The paints are remembered so they are not rebuilt on every recomposition.
    val overlapPaint = remember {
        Paint().apply {
            color = android.graphics.Color.rgb(200, 0, 200)
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    val overlapHalo = remember {
        Paint().apply {
            color = android.graphics.Color.WHITE
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
        }
    }
    Canvas(
        modifier = Modifier.fillMaxSize().clipToBounds().background(Color(0xFFDDDDDD))
            .pointerInput(mode, session.id) {
                mapCanvasHandler(
                    mode, session, xf, r, touchSlop, vm, onTap,
                    selCp, findIndex,
                )
            }
    ) {
        drawMapCanvas(
            xf, r, baseBmp, showTerrain, inkBmp, showRelief, reliefBmp, showRoute,
            session, st, overlapPaint, overlapHalo, selCp, mode, findIndex, this,
        )
    }
}
