/*
 * Draws a draggable pace scale and a leg-time dialog in Compose. PaceScale puts each terrain
 * code's minutes-per-km from Speeds on a logarithmic axis from P_MIN to P_MAX. It stacks labels
 * into rows with rows() and lets a drag move the nearest point, passing the rounded value to set.
 * The gesture handler and the drawing block repeat the same padding, axis formula and rows()
 * layout, so touch targets match drawn points only while both copies agree. LegTimeDialog turns a
 * typed time into a factor against the computed time and hands it to set.
 */
package com.telnenix.app

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

// код рельефа → подпись на шкале
private val SCALE_KINDS = listOf(
    10 to "дорога", 9 to "тропа", 3 to "поле",
    4 to "лес", 5 to "зел.1", 6 to "зел.2",
    7 to "зел.3", 8 to "подлесок", 2 to "болото",
    11 to "ж/д",
)

/**
 * Axis bounds: paces outside them are clamped when placed, and vOf only returns values inside
 * them.
 */
private const val P_MAX = 45f   // минут на км
private const val P_MIN = 3f

/**
 * Name plus pace to one decimal, e.g. "лес 7.5". The default locale may print a comma instead of
 * the dot.
 */
private fun label(sp: Speeds, c: Int, name: String) = "$name ${"%.1f".format(sp.minPerKm[c])}"

/**
 * Раскладка подписей по рядам: если подпись налезает на занятое в ряду,
 * она уходит на следующий свободный ряд. Возвращает индекс ряда по коду
 * рельефа.
 */
private fun rows(
    sp: Speeds, xOf: (Float) -> Float, paint: Paint, gap: Float,
): Map<Int, Int> {
    // The index is the row number. The value is where the next label may start in that row: the
    // last label's right edge plus gap.
    val rowX = ArrayList<Float>()       // правый край занятого в ряду
    val out = HashMap<Int, Int>()
    // слева направо
    for ((code, name) in SCALE_KINDS.filter { sp.minPerKm[it.first].isFinite() }
        .sortedBy { sp.minPerKm[it.first] }) {
        val x = xOf(sp.minPerKm[code].coerceIn(P_MIN, P_MAX))
        // Labels arrive in rising pace, so x only grows and each row's right edge is the only
        // thing to check. Example: rowX=[120], x=100, gap=10 gives 120 < 90, false, so a new row 1
        // is opened.
        val free = rowX.indexOfFirst { it < x - gap }
        val row = if (free >= 0) free else {
            rowX.add(0f); rowX.lastIndex
        }
        // Codes with a non-finite pace are never added, so callers filter the same way before
        // getValue.
        rowX[row] = x + gap + paint.measureText(label(sp, code, name))
        out[code] = row
    }
    return out
}

/**
 * Шкала темпа (минут на км) по типам рельефа в логарифмическом масштабе
 * от P_MIN до P_MAX: точку типа рельефа можно тащить пальцем, значение
 * округляется до десятых.
 */
@Composable
fun PaceScale(sp: Speeds, set: (Int, Float) -> Unit) {
    // pointerInput(Unit) starts its coroutine once. These holders let it read the latest sp and
    // set without restarting.
    val cur = rememberUpdatedState(sp)
    val setNow = rememberUpdatedState(set)
    // Code of the point being dragged, or null. The drawing block also reads it to draw the black
    // ring.
    val drag = remember { mutableStateOf<Int?>(null) }
    val paint = remember {
        Paint().apply { isAntiAlias = true; textSize = 30f }
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .pointerInput(Unit) {
                // Same geometry as the drawing block. With pad inset, v=3 maps to pad, v=45 to
                // w-pad, and about 11.6 (the geometric mean) to the middle.
                val pad = 24.dp.toPx()
                fun xOf(v: Float, w: Float) =
                    pad + ln(v / P_MIN) / ln(P_MAX / P_MIN) * (w - 2 * pad)
                // Inverse of xOf. The clamped fraction keeps a finger past either end at 3 or 45.
                fun vOf(x: Float, w: Float) =
                    P_MIN * exp(((x - pad) / (w - 2 * pad)).coerceIn(0f, 1f) * ln(P_MAX / P_MIN))
                // Picks the finite point with the smallest distance, vertical weighted 0.6 so
                // horizontal position counts more. Returns null if no pace is finite.
                fun nearest(pos: Offset): Int? {
                    val w = size.width.toFloat()
                    val rr = rows(cur.value, { v -> xOf(v, w) },
                        paint, 10.dp.toPx())
                    return SCALE_KINDS.filter { cur.value.minPerKm[it.first].isFinite() }
                        .minByOrNull { (c, _) ->
                            val x = xOf(cur.value.minPerKm[c].coerceIn(P_MIN, P_MAX), w)
                            // Row y is 16dp plus 26dp per row, matching the drawn points.
                            val y = 16.dp.toPx() + rr.getValue(c) * 26.dp.toPx()
                            abs(x - pos.x) + abs(y - pos.y) * 0.6f
                        }?.first
                }
                detectDragGestures(
                    onDragStart = { drag.value = nearest(it) },
                    onDragEnd = { drag.value = null },
                    onDragCancel = { drag.value = null },
                ) { change, _ ->
                    val code = drag.value ?: return@detectDragGestures
                    // Rounds to tenths, e.g. 7.46 → 74.6 → 75 → 7.5.
                    setNow.value(code, (vOf(change.position.x, size.width.toFloat()) * 10).roundToInt() / 10f)
                }
            },
    ) {
        val pad = 24.dp.toPx()
        val w = size.width
        // The axis sits 22dp above the bottom, leaving room for tick numbers.
        val base = size.height - 22.dp.toPx()
        // логарифмическая шкала темпа
        fun xOf(v: Float) = pad + ln(v / P_MIN) / ln(P_MAX / P_MIN) * (w - 2 * pad)

        drawLine(Color.Gray, Offset(pad, base), Offset(w - pad, base), strokeWidth = 2f)
        // paint is shared by tick numbers and point labels, so color and alignment are set before
        // each use.
        paint.color = 0xFF888888.toInt()
        paint.textAlign = Paint.Align.CENTER
        listOf(3, 4, 5, 6, 8, 10, 15, 20, 30, 45).forEach { v ->
            val px = xOf(v.toFloat())
            drawLine(Color.Gray, Offset(px, base - 6f), Offset(px, base + 6f), strokeWidth = 2f)
            drawContext.canvas.nativeCanvas.drawText(v.toString(), px, base + 18.dp.toPx(), paint)
        }

        val rr = rows(sp, ::xOf, paint, 10.dp.toPx())
        SCALE_KINDS.forEach { (code, name) ->
            val v = sp.minPerKm[code]
            if (!v.isFinite()) return@forEach
            val px = xOf(v.coerceIn(P_MIN, P_MAX))
            val py = 16.dp.toPx() + rr.getValue(code) * 26.dp.toPx()
            // OR-ing in 0xFF000000 forces full alpha on the terrain color.
            val c = Color(Terrain.byCode[code].color or 0xFF000000L)
            drawLine(c.copy(alpha = 0.5f), Offset(px, py), Offset(px, base), strokeWidth = 3f)
            // The larger circle turns black while dragged; the smaller colored circle drawn over
            // it leaves a ring.
            drawCircle(
                if (drag.value == code) Color.Black else c,
                11.dp.toPx() / 1.6f,
                Offset(px, py))
            drawCircle(c, 8.dp.toPx() / 1.6f, Offset(px, py))
            paint.color = 0xFF000000.toInt()
            paint.textAlign = Paint.Align.LEFT
            drawContext.canvas.nativeCanvas.drawText(
                label(sp, code, name), px + 9.dp.toPx(), py + 4.dp.toPx(), paint)
        }
    }
}

/**
 * Диалог времени перегона: введённое время переводится в коэффициент к
 * расчётному (от 0.2 до 5). Подпись показывает расчётное и текущее своё
 * время; рядом пресеты ×0.8…×1.25 и сброс.
 */
@Composable
fun LegTimeDialog(
    title: String, computedSec: Double, factor: Float,
    set: (Float) -> Unit, note: String? = null, close: () -> Unit,
) {
    // Rounds to whole seconds, e.g. 95.4 → "1:35".
    fun fmt(sec: Double): String =
        "%d:%02d".format((sec.roundToInt()) / 60, sec.roundToInt() % 60)

    // Without keys, the initial text stays fixed while the dialog is shown.
    val myT = remember { mutableStateOf(fmt(factor * computedSec)) }
    // On OK, "1:30" gives 90 s and a bare "2" gives 120 s. Input with three parts uses only the
    // first part, as minutes. Zero or unparsable input skips set but still closes. Example: 90 s
    // against 60 s computed gives factor 1.5, kept within 0.2…5.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = {
                // до секунд: двоеточием ИЛИ точкой/запятой (1:30, 1,30, 1.30
                // — одинаково); голое число → минуты
                val parts = myT.value.trim().split(":", ".", ",")
                val sec = if (parts.size == 2) (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
                          else (parts[0].toIntOrNull() ?: 0) * 60
                if (sec > 0 && computedSec > 0) set((sec.toDouble() / computedSec).toFloat().coerceIn(0.2f, 5f))
                close()
            }) { Text("OK") }
        },
        dismissButton = {
            Row {
                // Factor 1 means the computed time is used as is.
                TextButton(onClick = { set(1f); close() }) { Text("сброс") }
                TextButton(onClick = close) { Text("отмена") }
            }
        },
        title = { Text("Перегон $title") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Own time is shown only when the factor differs from 1.
                Text("По расчёту: ${fmt(computedSec)}" +
                     if (factor != 1f) ", сейчас своё: ${fmt(factor * computedSec)}" else "")
                OutlinedTextField(
                    value = myT.value, onValueChange = { myT.value = it },
                    label = { Text("моё время: мм:сс") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number),
                )
                Row {
                    // Presets multiply the current factor, e.g. 1.25 × 0.8 gives 1.0.
                    listOf(0.8f, 0.9f, 1.1f, 1.25f).forEach { k ->
                        TextButton(onClick = { set(factor * k); close() }) { Text("×$k") }
                    }
                }
                // The note line appears only when a note is given.
                note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
