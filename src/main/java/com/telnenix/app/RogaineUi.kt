/*
 * Draws a computed rogaine plan on a map canvas and provides two Compose panels for it: one to set
 * the time limit, penalty and finish position and to start planning, and one to step through
 * controls entering their codes. Both panels read `sess.state` and write every change through
 * `vm.edit` with a key, a value and a lambda that builds the new state. The plan panel shows
 * `sess.plan`, `planProgress` and `planStale`, and sets `sess.showVariant` when a variant row is
 * tapped. The codes bar sets `sess.focusId` and centres the view `xf` on the control being edited.
 */
package com.telnenix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Indexed by variant number. Index 1 also colours the shared part of the route and a plan that has
 * no decision node; `VARIANT_SHORT` holds the matching letters.
 */
val VARIANT_COLORS = listOf(
    Color(0xFF00A040), Color(0xFFFF00DC), Color(0xFFFF8000))
private val VARIANT_SHORT = listOf("A", "B", "C")

/**
 * Rounds seconds to whole minutes, then prints hours:minutes without wrapping at 24. For example,
 * 3599 s becomes 59.98, rounds to 60 minutes and prints "1:00"; 57600 s prints "16:00".
 */
fun fmtClock(sec: Double): String {
    val t = (sec / 60).roundToInt()
    return "%d:%02d".format(t / 60, t % 60)
}

/** Рисует перегоны seq[from..to]: белая подложка и цветная линия; пунктир — перегон через мягкое препятствие. */
private fun DrawScope.drawPlanHops(
    map: Map<Pair<Int, Int>, List<Pt>>,
    plan: RogainePlan, a: Float, ss: Float,
    seq: IntArray, from: Int, to: Int, color: Color,
) {
    // Draws hop `seq[k-1]`→`seq[k]` for each k in from+1..to, so from == to draws nothing.
    for (k in from + 1..to) {
        val i = seq[k - 1]; val j = seq[k]
        // Paths are keyed by the ordered pair `(i, j)`. A hop with no stored polyline falls back
        // to a straight segment between the two nodes.
        val pl = map[i to j] ?: listOf(plan.nodes[i].pt, plan.nodes[j].pt)
        val p = Path().apply { moveTo(pl[0].x, pl[0].y); for (q in pl.drop(1)) lineTo(q.x, q.y) }
        // A wider white underlay goes first so the coloured line stands out on the map. Widths and
        // dash lengths are divided by `ss`, so they shrink in drawing units as `ss` grows.
        drawPath(p, Color.White, a, Stroke(7f / ss, cap = StrokeCap.Round, join = StrokeJoin.Round))
        val soft = plan.matrix.isSoft(i, j)
        // The coloured line uses a butt cap so dashes keep their 14/10 length; only soft hops get
        // the dash effect.
        drawPath(p, color, a, Stroke(3.5f / ss, cap = StrokeCap.Butt, join = StrokeJoin.Round,
            pathEffect = if (soft) PathEffect.dashPathEffect(
                floatArrayOf(14f / ss, 10f / ss)) else null))
    }
}

/** Маршруты плана, поверх них — кольцо на узле КП, где принимается решение. */
fun DrawScope.drawPlan(plan: RogainePlan, paths: Map<Pair<Int, Int>,
        List<Pt>>, variant: Int, s: Float, stale: Boolean) {
    // A stale plan is drawn at 35% opacity.
    val a = if (stale) 0.35f else 1f
    val d = plan.decision
    if (d == null) {
        // Без узла решения — весь полный порядок одним цветом.
        drawPlanHops(paths, plan, a, s, plan.full.seq, 0, plan.full.seq.size - 1, VARIANT_COLORS[1])
        return
    }
    // Общий отрезок — до узла решения; ветка выбранного варианта — его цветом.
    drawPlanHops(paths, plan, a, s, plan.full.seq, 0, d, VARIANT_COLORS[1])
    val path = plan.variants[variant].tail.seq
    drawPlanHops(paths, plan, a, s, path, 0, path.size - 1, VARIANT_COLORS[variant])
    val at = plan.nodes[plan.full.seq[d]].pt
    // The ring radius is 36/s drawing units with a stroke of 4/s, marking the node at position
    // `d`.
    drawCircle(Color(0xFFFFD000), radius = 9f / s * 4f, center = Offset(at.x, at.y),
        alpha = a, style = Stroke(4f / s))
}

/** Парсит лимит времени: «960», «16:00» → минут (≤24 принимаем как часы). */
private fun parseClock(t: String): Int? {
    // Splits on ":", "." or a space, so "16.30" and "16 30" are read like "16:30". Text that
    // yields three or more parts, such as "16 : 00", returns null.
    val s = t.trim().split(":", ".", " ")
    return when (s.size) {
        // A single number of 24 or less counts as hours: "16" gives 960, "960" stays 960 and "25"
        // means 25 minutes. Empty text fails `toIntOrNull` and gives null.
        1 -> s[0].toIntOrNull()?.let { if (it <= 24) it * 60 else it }
        2 -> {
            val h = s[0].toIntOrNull(); val m = s[1].toIntOrNull()
            // Minutes must be below 60 but hours are not checked, so "16:00" gives 960 and "1:75"
            // gives null.
            if (h != null && m != null && m < 60) h * 60 + m else null
        }
        else -> null
    }
}

/** Панель ориентирования: лимит времени, штраф, финиш = старт, рассчитать план. */
@Composable
fun RogainePanel(vm: Vm, sess: MapSession, open: Boolean,
                 toggle: () -> Unit, checkCodes: () -> Unit) {
    val st = sess.state
    // Both fields are remembered per session, so their text resets when `sess.id` changes.
    // `fmtClock` takes seconds, hence minutes × 60.
    var timeText by remember(sess.id) { mutableStateOf(fmtClock(st.timeLimitMin * 60.0)) }
    var penText by remember(sess.id) { mutableStateOf(st.penaltyPerMin.toString()) }
    // Диалог уточнения времени хода по одному перегону.
    var legDialog by remember { mutableStateOf<Triple<String, Double, String>?>(null) }
    legDialog?.let { (label, natural, key) ->
        val factor = st.legAdjust[key] ?: 1.0f
        LegTimeDialog(
            label, natural / factor, factor,
            { f -> vm.setLegFactor(key, f) },
            "План станет «устаревшим» — нажмите «Пересчитать».",
            { legDialog = null })
    }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF2F2F2))
            .padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field keeps whatever is typed. State changes only when the text parses to
            // 10..2880 minutes and differs from the current limit, so partial or invalid input
            // never reaches the plan settings.
            OutlinedTextField(value = timeText, onValueChange = { t ->
                    timeText = t
                    val m = parseClock(t)
                    if (m != null && m in 10..2880 && m != st.timeLimitMin)
                        vm.edit("time_limit", m) { it.copy(timeLimitMin = m) }
                }, modifier = Modifier.width(120.dp), label = { Text("Лимит (ч:мм)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(value = penText, onValueChange = { t ->
                    val digits = t.filter { it.isDigit() }.take(3)
                    penText = digits
                    val p = digits.toIntOrNull()
                    if (p != null && p != st.penaltyPerMin)
                        vm.edit("penalty", p) { it.copy(penaltyPerMin = p) }
                }, modifier = Modifier.width(130.dp), label = { Text("Штраф/мин") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.width(4.dp))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null finish means the finish equals the start. Unchecking places the
                    // finish 40 units right of the start; with no start it stays null and the box
                    // remains checked.
                    Checkbox(checked = st.finish == null,
                        onCheckedChange = { same ->
                            vm.edit("finish_same", same) {
                                it.copy(finish = if (same) null else it.start?.let { s -> Pt(s.x + 40f, s.y) } )
                            }
                        })
                    Text("финиш = старт", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A non-null `planProgress` means planning is running; the button is disabled until it
            // ends.
            val planning = sess.planProgress != null
            Button(onClick = { vm.planRogaine() },
                enabled = !planning) {
                Text(if (sess.plan == null) "Рассчитать план" else "Пересчитать")
            }
            Spacer(Modifier.width(8.dp))
            if (planning)
                LinearProgressIndicator(progress = { sess.planProgress ?: 0f },
                    modifier = Modifier.weight(1f))
            // Пока план не считается — кнопка проверки кодов.
            else {
                val n = codesToCheck(st).size
                TextButton(onClick = checkCodes) {
                    Text(if (n > 0) "Проверить коды ($n)" else "Проверить коды")
                }
            }
        }
        val plan = sess.plan
        if (plan != null) {
            val full = plan.full
            // Counts distinct nodes that carry a `controlId`, so a revisited control counts once
            // and nodes without a control are not counted.
            val nKp = full.seq.distinct().count { plan.nodes[it].controlId != null }
            Text("План: ${full.points} очк" +
                (if (full.late > 0) " − штраф ${full.late * st.penaltyPerMin} = ${full.net}" else "") +
                " · $nKp КП · ${fmtClock(full.time)} из ${fmtClock(plan.limitSec)}" +
                (if (sess.planStale) " (устарел)" else "") +
                (if (open) "  ▾" else "  ▸ подробно"),
                Modifier.clickable { toggle() }.padding(vertical = 4.dp),
                style = MaterialTheme.typography.titleSmall)
            if (plan.unreachable.isNotEmpty())
                Text("Недостижимы: " + plan.unreachable.joinToString(),
                    style = MaterialTheme.typography.bodySmall)
            // Маршруты через пунктирные перегоны — честная пометка.
            val seqs = listOf(full.seq) + plan.variants.map { it.tail.seq }
            // Collects soft hops from the full order and from every variant tail as unordered
            // pairs, so one leg counts once. For example, 3→5 in the full order and 5→3 in a tail
            // give 1.
            val softLegs = seqs.flatMap { s ->
                s.indices.drop(1).filter { plan.matrix.isSoft(s[it - 1], s[it]) }
                    .map { min(s[it - 1], s[it]) to max(s[it - 1], s[it]) }
            }.distinct().size
            if (softLegs > 0) Text(
                "$softLegs перегон(ов) пунктиром идут через забор или запретную зону — " +
                "иначе КП не достать. Проверьте карту: если там проход, отметьте его линией «Проходимо».",
                color = Color(0xFFB00000), style = MaterialTheme.typography.bodySmall)
            if (open) LazyColumn(Modifier.heightIn(max = 260.dp)) {
                val d = plan.decision
                if (d != null) {
                    item {
                        // `arrive[d]` is the planned arrival time at the decision node, in
                        // seconds.
                        Text("Решение на КП ${plan.nodes[full.seq[d]].name} " +
                            "(по плану в ${fmtClock(full.arrive[d])}):",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    items(plan.variants.size) { i ->
                        val v = plan.variants[i]
                        // Describes the arrival window for which the variant applies. When
                        // `arriveFrom` is null the code requires `arriveTo` to be set.
                        val time = when {
                            v.arriveFrom == null -> "пришли до ${fmtClock(v.arriveTo!!)}"
                            v.arriveTo == null -> "пришли после ${fmtClock(v.arriveFrom)}"
                            else -> "пришли ${fmtClock(v.arriveFrom)}–${fmtClock(v.arriveTo)}"
                        }
                        // Drops the first node of the tail and lists the remaining nodes by name.
                        val hops = v.tail.seq.drop(1).map { plan.nodes[it].name }
                        // Tapping a row selects that variant for drawing; the selected row gets a
                        // translucent grey background.
                        Row(Modifier.fillMaxWidth()
                                .clickable { sess.showVariant = i }
                                .background(if (sess.showVariant == i) Color(0x22000000) else Color.Transparent)
                                .padding(4.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(12.dp).background(VARIANT_COLORS[i]))
                            Text(" ${VARIANT_SHORT[i]}. $time → " + hops.joinToString(" → ") +
                                "\n    итог ${v.totalScore} очк, финиш ~${fmtClock(v.tail.time)}" +
                                (if (v.tail.late > 0) ", опоздание ${v.tail.late} мин" else ""),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                item {
                    // With a decision node, the order is listed only up to it, because the routes
                    // after it appear in the variant rows above.
                    val range = if (d == null) full.seq.indices else 0..d
                    Text("Порядок (нажмите перегон, чтобы задать своё время):",
                        Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall)
                    FlowRow {
                        for (k in range) {
                            val n = plan.nodes[full.seq[k]]
                            if (k == 0) Text("${n.name} ${fmtClock(full.arrive[k])}",
                                style = MaterialTheme.typography.bodySmall)
                            else {
                                val prev = plan.nodes[full.seq[k - 1]]
                                // An adjusted leg is marked with "*" and blue text. Tapping any
                                // leg opens the dialog with the arrival difference as its planned
                                // duration.
                                val key = rogaineHopKey(prev, n)
                                val adj = st.legAdjust[key]
                                Text(" → ${n.name} ${fmtClock(full.arrive[k])}" +
                                        (if (adj != null) "*" else ""),
                                    Modifier.clickable { legDialog = Triple(
                                        "${prev.name} → ${n.name}",
                                        full.arrive[k] - full.arrive[k - 1], key) },
                                    color = if (adj != null) Color(0xFF0050B0) else Color.Unspecified,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    Text("Профиль «${vm.profiles.active.name}», усталость ${vm.rogaineSettings.fatiguePctPerHour}%/ч, " +
                        "запас ${vm.rogaineSettings.marginPct}%, соседей ${vm.rogaineSettings.neighbours}",
                        color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Полоса ввода кодов: по одному КП «в рамке», на лету,
 *  с фокусировкой камеры и пометками «код 7 однозначный» / «дважды». */
@Composable
fun CodesBar(vm: Vm, sess: MapSession, xf: ViewXf, close: () -> Unit) {
    // Built once per session. It takes the controls needing a check, or all non-deleted controls
    // if there are none, and sorts them into rows by bands of 300 units of y, then by x. For
    // example, controls at y 250 and y 320 land in bands 0 and 1. Only ids are kept, and each
    // control is looked up again so edits show at once.
    val queue = remember(sess.id) {
        codesToCheck(sess.state).ifEmpty { sess.state.controls.filter { !it.deleted } }
            .sortedWith(compareBy({ (it.y / 300f).toInt() }, { it.x }))
            .map { it.id }
    }
    // The position in the queue. Save, Delete and Forward all advance it; Back moves it down but
    // never below 0.
    var idx by remember { mutableStateOf(0) }
    // Clears the camera focus when the bar leaves the composition.
    DisposableEffect(Unit) { onDispose { sess.focusId = null } }
    // Once past the last control the bar closes itself, calling `close` from an effect rather than
    // during composition.
    if (idx >= queue.size) {
        LaunchedEffect(Unit) { close() }
        return
    }
    val control = sess.state.controls.first { it.id == queue[idx] }
    // The typed text resets to the stored code each time the control changes.
    var text by remember(control.id) { mutableStateOf(control.code?.toString() ?: "") }
    val code = control.code
    // Checks the saved code, not the typed text, against all non-deleted controls.
    val duplicate = code != null &&
        sess.state.controls.count { !it.deleted && it.code == code } > 1
    // Runs again when the control or the view height changes, and centres only after the view has
    // a height. The zoom is min(w, h)/(r·8) clamped to 0.3..6; for example, w 1080, h 1920 and r
    // 30 give 4.5.
    LaunchedEffect(control.id, xf.h) {
        sess.focusId = control.id
        if (xf.h > 0) xf.center(Pt(control.x, control.y),
            (minOf(xf.w, xf.h) / (control.r * 8)).coerceIn(0.3f, 6f))
    }
    // Empty or non-numeric text saves a null code, sent as `JSONObject.NULL`. An unchanged code
    // sends no edit, but the bar advances either way.
    fun save() {
        val newCode = text.toIntOrNull()
        if (newCode != control.code)
            vm.edit("kp_code", JSONObject()
                .put("id", control.id).put("code", newCode ?: JSONObject.NULL)) { s ->
                s.copy(controls = s.controls.map {
                    if (it.id == control.id) it.copy(code = newCode) else it })
            }
        idx++       // переезд к следующему КП
    }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF2F2F2)).padding(8.dp)) {
        Text("Код КП ${idx + 1} из ${queue.size} (в рамке)" +
            when {
                code == null -> ""
                duplicate -> ": код $code встречается дважды"
                // A duplicate warning takes precedence over the single-digit warning.
                code < 10 -> ": код $code однозначный"
                else -> ""
            }, style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = text, onValueChange = { t ->
                text = t.filter { it.isDigit() }.take(3)
            }, modifier = Modifier.width(110.dp),
                label = { Text("Код") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { save() }),
                singleLine = true)
            Spacer(Modifier.width(8.dp))
            Button(onClick = { save() }) { Text("ОК") }
            // Deleting sets the `deleted` flag and keeps the control in the list. The id stays in
            // the queue, so Back can return to it.
            TextButton(onClick = {
                vm.edit("kp_delete", JSONObject().put("id", control.id)) { s ->
                    s.copy(controls = s.controls.map {
                        if (it.id == control.id) it.copy(deleted = true) else it })
                }
                idx++
            }) { Text("Удалить этот КП") }
        }
        Row {
            TextButton(onClick = { if (idx > 0) idx-- }, enabled = idx > 0) { Text("Назад") }
            // Skips without saving the typed text; going past the last control closes the bar.
            TextButton(onClick = { idx++ }) { Text("Вперёд") }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = close) { Text("Закрыть") }
        }
    }
}
