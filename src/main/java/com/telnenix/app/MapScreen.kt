/*
 * Renders the editing screen for one map session. It has a canvas with the base image, an optional
 * overlay and relief layer, leg and plan paths, controls, start and finish, and badges drawn over
 * it. A bottom panel shows either the selected control's editor, the codes bar, a one-line
 * collapsed row or the full mode and layer panel. Taps go from MapCanvas to a callback in
 * MapScreen, which either selects the control that was hit or hands the tap to handleTap. Every
 * change is sent through vm.edit as an event name, a payload and a transform of the local
 * EditState. Screen flags are held in remembered MutableState objects, so plain helpers such as
 * handleTap, selectMode and onScaleChosen can write them. The per-session ViewXf viewport is
 * shared by the drawing code and by ControlPanel, which zooms to the chosen control.
 */
package com.telnenix.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stroke color for controls found automatically and for the start triangle and finish rings.
 */
private val KP_COLOR = Color(0xFFC800C8)
/**
 * Inner stroke color of classic leg paths, drawn over a wider white stroke so the route stays
 * visible on any background.
 */
private val ROUTE_COLOR = Color(0xFFFF00DC)

/**
 * Builds the whole map screen from vm.session. While that is null, only a header and a spinner are
 * shown. All later state is remembered per composition, and the viewport is remembered per session
 * id.
 */
@Composable
fun MapScreen(vm: Vm) {
    val session = vm.session
    // Until the session is loaded, the function returns before any of the remembered state below
    // is created.
    if (session == null) {
        Column(Modifier.fillMaxSize()) {
            Header("Карта", onBack = { vm.go(Screen.Jobs) })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        return
    }
    // UI-состояние карты
    val modeState = remember { mutableStateOf(Mode.VIEW) }
    // Mode and the selected control are kept as MutableState objects and not only as delegates,
    // because handleTap and selectMode write them from outside composition.
    var mode by modeState
    var showTerrain by remember { mutableStateOf(true) }
    var showRoute by remember { mutableStateOf(true) }
    var showRelief by remember { mutableStateOf(true) }
    val selectedState = remember { mutableStateOf<Control?>(null) }
    var selected by selectedState
    val showSpeedsState = remember { mutableStateOf(false) }
    var showSpeeds by showSpeedsState
    // The scale dialog starts open when the session has no scale yet. remember keeps this initial
    // value, so a scale that appears later does not reopen the dialog.
    val showScaleState = remember { mutableStateOf(session.state.scale == null) }
    var showScaleDialog by showScaleState
    var legsExpanded by remember { mutableStateOf(false) }
    var showCodes by remember { mutableStateOf(false) }
    // нижняя панель: развернута целиком или свернута в одну строку
    var panelFull by remember { mutableStateOf(true) }
    // viewport пересоздаем на каждую сессию
    val xf = remember(session.id) { ViewXf() }
    Column(Modifier.fillMaxSize()) {
    // Without a job matching the session id, the header falls back to the generic title.
    val job = vm.jobs.firstOrNull { it.id == session.id }
    Header(
        job?.title ?: "Карта",
        onBack = { vm.go(Screen.Jobs) },
        actions = { headerButtons(vm, showScaleState, session, showSpeedsState) },
    )
    // weight(1f) gives the map all the height left after the header and the bottom panel.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        MapCanvas(
            vm, session, xf, mode,
            showTerrain && !showCodes, showRoute, showRelief,
        ) { point ->
            // тап по КП открывает его; на пустом месте действует текущий режим
            val hit = hitControl(session.state, point, 0f)
            // A hit outside drawing modes selects the control directly. Otherwise only KP, START
            // and FINISH pass the tap to handleTap, and any other tap does nothing here.
            when {
                hit != null && !mode.draws -> selected = hit
                mode == Mode.KP || mode == Mode.START || mode == Mode.FINISH ->
                    handleTap(session, vm, modeState, selectedState, point)
            }
        }
        // Badges are hidden while the codes bar is open, so they do not cover the area being
        // checked.
        if (!showCodes) {
        // плашки поверх карты
        Column(
            Modifier.align(Alignment.TopStart).padding(8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            if (session.routing) Badge("строю маршрут…")
            if (session.state.scale == null) {
                Badge("масштаб не задан — маршрут не строится")
            }
            if (session.unsent) {
                Badge("правки не отправлены, повторю позже")
            }
            if (session.state.rogaine) {
                // In a rogaine the badge counts controls returned by codesToCheck and points the
                // user to the code check in the bottom panel.
                val missing = codesToCheck(session.state).size
                if (missing > 0) {
                    Badge("КП без кода или с сомнительным кодом: $missing — «Проверить коды» внизу")
                }
                if (session.state.start == null) {
                    Badge("поставьте старт (режим «Старт»)")
                }
            } else {
                // On a classic course, the text from courseProblems is shown only when it is not
                // null, that is, when numbering has duplicates, gaps or unnumbered controls.
                courseProblems(session.state)?.let { Badge(it) }
                // This badge appears when no active control has any number. courseProblems returns
                // null in that case, so the two messages never overlap.
                if (session.state.controls.none { !it.deleted && it.numbers.isNotEmpty() }) {
                    Badge("порядок КП не найден: если это рогейн — включите «Рогейн» внизу")
                }
            }
            if (mode.draws) Badge("рисуйте одним пальцем, двигайте карту двумя")
            if (mode == Mode.KP) Badge(
                "нажмите на КП, чтобы изменить; на пустое место — добавить; КП можно перетащить"
            )
            if (mode == Mode.START) Badge("нажмите туда, где старт")
            if (mode == Mode.FINISH) Badge("нажмите туда, где финиш (если не там же, где старт)")
        }
        }
    }
    // selected is a delegated property, so it is copied to a local value for the null check to
    // smart-cast.
    val sel = selected
    // The panels are chosen in priority order: the control editor wins over the codes bar, which
    // wins over the collapsed row, which wins over the full panel.
    if (sel != null) {
        ControlPanel(
            vm, session, xf, sel, session.state.rogaine, onClose = { selected = null },
        )
    } else if (showCodes) {
        CodesBar(vm, session, xf, close = { showCodes = false })
    } else if (!panelFull) {
        // свернутая панель -- одна строка, кнопка раскрывает
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { panelFull = true }) { Text("▲ панель") }
            Text(
                "режим: ${mode.title}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Undo is enabled only while the session's undo list is not empty.
            TextButton(onClick = { vm.undo() }, enabled = session.undo.isNotEmpty()) {
                Text("Отмена")
            }
        }
    } else {
    Column(verticalArrangement = Arrangement.Top) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Collapsing keeps the map larger. The collapsed row still shows the mode and keeps undo
        // reachable.
        TextButton(onClick = { panelFull = false }, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Text("▼")
        }
        // The Finish chip exists only on rogaine courses, so classic courses never enter FINISH
        // mode from here.
        Mode.entries.forEach { m ->
            if (m == Mode.FINISH && !session.state.rogaine) return@forEach
            FilterChip(selected = mode == m, onClick = { selectMode(m, modeState) }, label = { Text(m.title) },
                modifier = Modifier.padding(2.dp))
        }
        TextButton(onClick = { vm.undo() }, enabled = session.undo.isNotEmpty()) {
            Text("Отмена")
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = showTerrain, onCheckedChange = { showTerrain = it })
        Text("местность")
        Checkbox(checked = showRoute, onCheckedChange = { showRoute = it })
        Text("маршрут")
        if (session.relief != null) {
            Checkbox(checked = showRelief, onCheckedChange = { showRelief = it })
            Text("рельеф")
        }
        Spacer(Modifier.weight(1f))
        // Switching the course kind is sent as one "kind" edit, so a single undo restores both the
        // kind and any codes filled in.
        FilterChip(
            selected = session.state.rogaine,
            onClick = {
                val newKind = if (session.state.rogaine) "classic" else "rogaine"
                // Finish mode has no chip on a classic course, so it is left for viewing.
                if (newKind == "classic" && mode == Mode.FINISH) selectMode(Mode.VIEW, modeState)
                val ctrl: (Control) -> Control = {
                    // при включении рогейна КП без кода с единственным номером получает этот номер как код
                    if (it.code == null && it.numbers.size == 1)
                        it.copy(code = it.numbers[0]) else it
                }
                vm.edit("kind", newKind) {
                    // Controls are remapped only when turning rogaine on. Turning it off changes
                    // only kind, so codes gained earlier stay on the controls.
                    if (newKind == "rogaine") it.copy(controls = it.controls.map(ctrl), kind = newKind)
                    else it.copy(kind = newKind)
                }
            },
            label = { Text("Рогейн") },
        )
    }
    // A rogaine shows RogainePanel, which can open the codes bar; a classic course shows the leg
    // list with totals.
    if (session.state.rogaine) {
        RogainePanel(
            vm, session, legsExpanded, { legsExpanded = !legsExpanded },
            checkCodes = { showCodes = true },
        )
    } else {
        LegsPanel(vm, session, legsExpanded, onToggle = { legsExpanded = !legsExpanded })
    }
    }
    }
    } // Column: карта и нижняя панель
    if (showSpeeds) {
        SpeedsDialog(vm) { showSpeeds = false }
    }
    // The dialog is closed first. onScaleChosen then writes the same flag again and decides
    // whether an edit is needed.
    if (showScaleDialog) {
        // диалог масштаба; сразу открыт, если масштаб не задан
        ScaleDialog(session.state.scale) { s ->
            showScaleDialog = false
            onScaleChosen(session, vm, showScaleState, s)
        }
    }
}

// State readers and writers used by MapScreen
private fun readMode(state: MutableState<Mode>): Mode = state.value

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readControl(state: MutableState<Control?>): Control? = state.value

private fun readSpeedsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSpeedsOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readScaleMenu(state: MutableState<Boolean>): Boolean = state.value

private fun writeScaleMenu(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagF(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagG(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagH(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Adds three header buttons: one opens the scale dialog and shows the current 1:N, one opens the
 * speeds dialog, and one shares the error review link.
 */
@Composable
private fun RowScope.headerButtons(
    vm: Vm,
    scaleMenuOpen: MutableState<Boolean>,
    session: MapSession,
    speedsOpen: MutableState<Boolean>,
) {
    // The scale button opens the scale menu
    val scale = session.state.scale
    TextButton(
        onClick = { writeScaleMenu(scaleMenuOpen, true) },
        content = { Text(if (scale == null) "Масштаб?" else "1:$scale") },
    )

    TextButton(onClick = { writeSpeedsOpen(speedsOpen, true) }, content = speedsLabel)

    // Shares the error review; disabled while a share is in progress
    TextButton(
        enabled = !vm.reviewBusy,
        onClick = { vm.shareReviewLink() },
        content = { Text(if (vm.reviewBusy) "…" else "Ошибки", maxLines = 1) },
    )
}

/**
 * Applies a map tap according to the current mode. START and FINISH move the point to the tap. KP
 * selects the control that was hit, or adds a new control and selects it. Every other mode only
 * selects a hit control.
 */
private fun handleTap(
    session: MapSession,
    vm: Vm,
    modeState: MutableState<Mode>,
    controlState: MutableState<Control?>,
    tap: Pt,
) {
    // The hit is computed again from the current session state, with the same 1.4-radius rule the
    // caller uses.
    val hit = hitControl(session.state, tap, 0f)
    val mode: Mode = readMode(modeState)
    when (mode) {
        Mode.START -> {

                // The payload carries the tap in map coordinates, and the local transform replaces
                // any earlier start with this point.
                vm.edit("start_set", JSONObject().put("x", tap.x).put("y", tap.y)) { st: EditState ->
                    st.copy(start = tap)
                }
        }
        Mode.FINISH -> {
            // Works like start_set. It is reachable only in FINISH mode, which is offered only on
            // rogaine courses.
            vm.edit("finish_set", JSONObject().put("x", tap.x).put("y", tap.y)) { st: EditState ->
                st.copy(finish = tap)
            }
        }
        Mode.KP -> {
            // Tapping an existing control selects it
            if (hit != null) {
                mapScreenSetControl(controlState, hit)
            } else {
                // Empty map in KP mode adds a control with the median radius of the existing ones
                val active =
                    session.state.controls
                        .filter { !it.deleted }
                // Only controls that are not deleted count toward the radius of a new control.
                val radii: List<Float> = active.map { it.r }.sorted()
                // With fewer than three controls, the radius is 3 mm at base resolution
                // (basePxPerMm times 3). Otherwise it is the element at index size/2 of the sorted
                // radii. For example, radii [4, 5, 6, 9] give index 2, which is 6, the upper
                // middle value for even counts.
                val med =
                    if (radii.size < 3) {
                        session.result.basePxPerMm * 3f
                    } else {
                        radii[radii.size / 2]
                    }
                // The next id is the maximum id plus one, counting deleted controls too, so an id
                // is never reused. An empty list gives id 0.
                val nextId = (session.state.controls.maxOfOrNull { it.id } ?: -1) + 1
                // The new control starts at the tap with the median radius, no numbers and no
                // code.
                val kp = Control(nextId, tap.x, tap.y, med, emptyList(), null, false)
                // The full control is sent as JSON and appended locally, so it appears on the map
                // before any reply.
                vm.edit("kp_add", kp.toJson()) { st2: EditState ->
                    st2.copy(controls = st2.controls + kp)
                }
                // Selecting the new control opens ControlPanel for it, so its numbers or code can
                // be entered at once.
                mapScreenSetControl(controlState, kp)
            }
        }
        else -> {
            // In other modes a tap only selects a control under it
            if (hit != null) mapScreenSetControl(controlState, hit)
        }
    }
}

/**
 * Switches the screen mode. The pointer handler in MapCanvas is keyed on mode, so it restarts with
 * the new value.
 */
private fun selectMode(
    mode: Mode,
    state: MutableState<Mode>,
) {
    mapScreenSetMode(state, mode)
}

/**
 * Applies the scale dialog result. Null, which comes from dismiss, clear or an out-of-range entry,
 * leaves the scale as it is. A value is sent as a "scale" edit when no scale is set or when it
 * differs from the current one, so choosing the same scale again sends nothing.
 */
private fun onScaleChosen(
    session: MapSession,
    vm: Vm,
    scaleMenuOpen: MutableState<Boolean>,
    i: Int?,
) {
    writeScaleMenu(scaleMenuOpen, false)
    if (i != null) {
        if (session.state.scale ==
            null
        ) {
            vm.edit("scale", i) { st: EditState -> st.copy(scale = i) }
        } else if (i != session.state.scale) {
            vm.edit("scale", i) { st: EditState -> st.copy(scale = i) }
        }
    }
}

/**
 * A single-line label drawn on a semi-transparent white background so it stays readable over the
 * map.
 */
@Composable
private fun Badge(s: String) {
    Text(
        s,
        Modifier.padding(2.dp)
            .background(Color(0xCCFFFFFF))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Нумерация имеет смысл только если она НЕПРЕРЫВНАЯ от 1 и все КП прорисованы номерами.
 *  Составное КП = несколько номеров — это нормально. Иначе список проблем для
 *  предупреждения; null = всё в порядке. */
private fun courseProblems(st: EditState): String? {
    // работаем только с активными контролами
    val cps = st.controls.filter { !it.deleted }
    // Numbers are collected from all active controls. A control with several numbers contributes
    // each of them.
    val allNums = cps.flatMap { it.numbers }
    // Without any numbers there is nothing to check; MapScreen shows its own badge for that case.
    if (allNums.isEmpty()) return null
    // A number that appears on more than one control, or twice on one control, is reported once,
    // in ascending order.
    val dup = allNums.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.sorted()
    // Numbers above the active control count plus 5 are ignored when finding the highest number.
    // For example, with 8 controls numbered 1 to 7 plus a stray 40, maxN is 7, so 40 does not
    // produce a long list of gaps.
    val maxN = allNums.filter { it <= cps.size + 5 }.maxOrNull() ?: 0
    // Every number from 1 to maxN that no control carries is reported as missing.
    val gaps = (1..maxN).filter { it !in allNums }
    val noNum = cps.count { it.numbers.isEmpty() }
    // Example: controls numbered [1], [2], [2], [4] and one without a number give "Проверьте:
    // повторяются номера 2; нет номеров 3; КП без номера: 1".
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
    // The state is read once per composition, so the draw lambda uses the state current at that
    // composition.
    val st = session.state
    val r = session.result
    // Bitmap-слои пересоздаются только при смене источника.
    val baseBmp = remember(session.base) { session.base.asImageBitmap() }
    val inkBmp = remember(session.overlay) { session.overlay?.asImageBitmap() }
    val reliefBmp = remember(session.relief) { session.relief?.asImageBitmap() }
    // track holds the points of a stroke being drawn, and drag holds the control being dragged
    // with its current position. The pointer handler writes both, and drawMapCanvas reads them.
    val track = remember { mutableStateOf<List<Pt>?>(null) }
    val drag = remember { mutableStateOf<Pair<Control, Pt>?>(null) }
    // The system touch slop is passed to the handler to separate taps from drags.
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // Both paints are created once and get their text size set again on every draw, because the
    // size depends on the current zoom.
    val labelPaint = remember {
        Paint().apply {
            color = android.graphics.Color.rgb(200, 0, 200)
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    // The halo paint strokes the same text in white under the fill, so labels read on dark areas.
    val labelHalo = remember {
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
                with(MapCanvasPointerHandler(
                    mode, session, xf, r, touchSlop, vm, onTap,
                    track, drag,
                )) { invoke() }
            }
    ) {
        // Drawing needs the viewport, layer flags, paints and the track and drag states; it runs
        // again whenever any state it reads changes.
        drawMapCanvas(
            xf, r, baseBmp, showTerrain, inkBmp, showRelief, reliefBmp, showRoute,
            session, st, labelPaint, labelHalo, track, mode, drag,
        )
    }
}

/**
 * Draws all layers in map coordinates under one translate-and-scale transform, in this order: base
 * image, overlay, relief, leg paths, rogaine plan, the stroke in progress, controls with labels,
 * finish, then start. It also records the canvas size in xf and fits the map on the first draw.
 */
private fun DrawScope.drawMapCanvas(
    xf: ViewXf,
    result: MapResult,
    bitmap: ImageBitmap,
    showA: Boolean,
    bitmapA: ImageBitmap?,
    showB: Boolean,
    bitmapB: ImageBitmap?,
    showRoutes: Boolean,
    session: MapSession,
    editState: EditState,
    textPaint: Paint,
    outlinePaint: Paint,
    trackState: MutableState<List<Pt>?>,
    mode: Mode,
    dragState: MutableState<Pair<Control, Pt>?>,
) {
    // The canvas size is stored in the viewport so ControlPanel can centre and zoom on a control.
    xf.w = size.width; xf.h = size.height
    // first layout: fit the whole map into the canvas and centre it
    if (xf.s == 0f) {
        // Fit example: a 1000×2000 canvas and a 2000×1000 map give s = min(0.5, 2) = 0.5, ox = 0
        // and oy = (2000 − 500) / 2 = 750.
        xf.s = minOf(size.width / result.baseW, size.height / result.baseH)
        xf.ox = (size.width - result.baseW * xf.s) / 2f
        xf.oy = (size.height - result.baseH * xf.s) / 2f
    }
    val s = xf.s
    // Translating first and then scaling about the origin maps a map point p to screen point (ox +
    // p.x·s, oy + p.y·s).
    withTransform({
        translate(xf.ox, xf.oy); scale(s, s, pivot = Offset.Zero)
    }) {
        // The base image is drawn at its own pixel size, which is the unit of every other layer.
        drawImage(bitmap, filterQuality = FilterQuality.Low)
        // The overlay and relief are coarser grids stretched by cellBasePx to base pixels. For
        // example, a grid 100 cells wide with cellBasePx 4 covers 400 base pixels.
        // FilterQuality.None keeps the cell edges sharp.
        if (showA && bitmapA != null) drawImage(
            bitmapA, dstSize = IntSize(
                (bitmapA.width * result.cellBasePx).roundToInt(),
                (bitmapA.height * result.cellBasePx).roundToInt()
            ),
            alpha = 0.75f, filterQuality = FilterQuality.None
        )
        if (showB && bitmapB != null) drawImage(
            bitmapB, dstSize = IntSize(
                (bitmapB.width * result.cellBasePx).roundToInt(),
                (bitmapB.height * result.cellBasePx).roundToInt()
            ),
            filterQuality = FilterQuality.None
        )
        // class routes
        if (showRoutes) {
            // Stroke widths are divided by s so lines keep the same on-screen width at any zoom.
            // At s = 2, a 3.5-pixel width in map units becomes 3.5 screen pixels.
            val routeStrokeOut = 7f / s; val routeStrokeIn = 3.5f / s
            for (pl in session.legs) {
                // Legs without a path are skipped.
                val pts = pl.path ?: continue
                val p = Path()
                p.moveTo(pts[0].x, pts[0].y)
                pts.drop(1).forEach { q -> p.lineTo(q.x, q.y) }
                // The wider white stroke under the colored one makes an outline around the route.
                drawPath(
                    p, Color.White, style = Stroke(
                        routeStrokeOut,
                        cap = StrokeCap.Round, join = StrokeJoin.Round
                    )
                )
                drawPath(
                    p, ROUTE_COLOR, style = Stroke(
                        routeStrokeIn,
                        cap = StrokeCap.Round, join = StrokeJoin.Round
                    )
                )
            }
        }
        val plan = session.plan
        // rogaine plan
        if (showRoutes && editState.rogaine && plan != null)
            drawPlan(plan, session.planPaths, session.showVariant, s, session.planStale)
        // drawing track
        trackState.value?.let { tr ->
            val p = Path()
            // The in-progress stroke takes the color of the terrain kind for the current mode's
            // code, with the alpha bits forced to opaque.
            p.moveTo(tr[0].x, tr[0].y)
            tr.drop(1).forEach { q -> p.lineTo(q.x, q.y) }
            drawPath(
                p, Color(Terrain.byCode[mode.code].color or 0xFF000000), style = Stroke(5f / s, cap = StrokeCap.Round)
            )
        }
        // points
        val onPlan = plan?.let { p ->
            (p.full.seq.toList() + p.variants.flatMap { it.tail.seq.toList() })
                .mapNotNull { p.nodes[it].controlId }.toSet()
        } ?: emptySet()
        // The shared paints are changed in place; 18/s gives text 18 pixels high on screen at any
        // zoom.
        val nPaint = textPaint.apply { textSize = 18f / s }
        val nOutline = outlinePaint.apply { textSize = 18f / s; strokeWidth = 4f / s }
        editState.controls.forEach { c ->
            if (c.deleted) return@forEach
            // a control being dragged is drawn at its drag position
            val (cx, cy) = dragState.value?.let { if (it.first.id == c.id) it else null }?.second
                ?.let { it.x to it.y } ?: (c.x to c.y)
            val mc = Offset(cx, cy)
            drawCircle(Color.White, c.r, mc, style = Stroke(5f / s))
            // In a rogaine with a plan, controls not on any plan sequence or variant tail are
            // greyed out. Otherwise the color tells automatic controls from those added by hand.
            drawCircle(
                if (editState.rogaine && plan != null && c.id !in onPlan) Color(0xFF888888)
                else if (c.auto) KP_COLOR else Color(0xFF0060FF),
                c.r, mc, style = Stroke(2.5f / s)
            )
            // The focused control, set by ControlPanel, gets an extra ring at 1.5 times its
            // radius.
            if (session.focusId == c.id) {
                drawCircle(Color(0xFFFFB000), 1.5f * c.r, mc, style = Stroke(6f / s))
            }
            // A rogaine label is "code (score)" with "?" for a missing code. A classic label joins
            // numbers with "/", so [3, 7] becomes "3/7"; a control without numbers gets "?".
            val code = if (editState.rogaine) "${c.code ?: "?"} (${c.score})"
            else if (c.numbers.isNotEmpty()) c.numbers.joinToString("/") else "?"
            // Text goes through the native canvas, halo first and fill second, placed to the upper
            // right of the circle.
            val cv = drawContext.canvas.nativeCanvas
            cv.drawText(code, cx + c.r * 1.05f, cy - c.r * 0.6f, nOutline)
            cv.drawText(code, cx + c.r * 1.05f, cy - c.r * 0.6f, nPaint)
        }
        // finish / start
        editState.finish?.takeIf { editState.rogaine && it != editState.start }?.let { f ->
            val r = 3f * result.basePxPerMm
            drawCircle(Color.White, r, Offset(f.x, f.y), style = Stroke(5f / s))
            drawCircle(KP_COLOR, r, Offset(f.x, f.y), style = Stroke(2.5f / s))
            drawCircle(KP_COLOR, r * 0.7f, Offset(f.x, f.y), style = Stroke(2.5f / s))
        }
        editState.start?.let { st ->
            val r = 4f * result.basePxPerMm
            // An equilateral triangle with its top vertex at distance r above the start; 0.87
            // approximates √3/2 for the two lower vertices.
            val tri = Path().apply {
                moveTo(st.x, st.y - r)
                lineTo(st.x + 0.87f * r, st.y + 0.5f * r)
                lineTo(st.x - 0.87f * r, st.y + 0.5f * r); close()
            }
            drawPath(tri, Color.White, style = Stroke(width = 5f / s))
            drawPath(tri, KP_COLOR, style = Stroke(width = 2.5f / s))
        }
    }
}

/**
 * Rounds to whole seconds and drops the hour part when it is zero. For example, 3725.4 gives
 * "1:02:05" and 125 gives "2:05".
 */
fun fmtTime(sec: Double): String {
    val s = sec.roundToInt(); val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}

@Composable
private fun LegsPanel(
    vm: Vm,
    session: MapSession,
    open: Boolean,
    onToggle: () -> Unit
) {
    val legs = session.legs
    // The state is handed to LegItemContent. When it holds a leg, LegTimeDialog below is shown for
    // that leg.
    val factorLegState = remember { mutableStateOf<Leg?>(null) }
    var factorLeg by factorLegState
    // Перегоны без рассчитанного времени (NaN) в итог не входят
    val measured = legs.filterNot { it.seconds.isNaN() }
    val total = measured.sumOf { it.seconds }
    val meters = measured.sumOf { it.meters }
    // Legs whose time is NaN are counted separately so the headline can report how many have no
    // path.
    val hidden = legs.size - measured.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F2))
            .clickable(onClick = onToggle)
            .padding(8.dp)
    ) {
        // The headline states the reason there is no total: a missing scale, or no legs while
        // routing is not in progress. Otherwise it shows the total.
        val headline = when {
            session.state.scale == null ->
                "Задайте масштаб, чтобы построить маршрут"
            legs.isEmpty() && !session.routing ->
                "Нет перегонов: нужны КП с номерами (и старт)"
            else -> {
                // Example: 12345 m and 4500 s give "Итого 12.3 км, 1:15:00", with the decimal
                // separator of the default locale.
                val itogo = "Итого %.1f км, %s".format(meters / 1000.0, fmtTime(total))
                val noPath = if (hidden > 0) ", без пути: $hidden" else ""
                itogo + noPath + (if (open) "  ▾" else "  ▸ перегоны")
            }
        }
        Text(headline, style = MaterialTheme.typography.titleSmall)
        if (open) {
            // The leg list is capped at 220 dp so the map keeps most of the screen.
            LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                // LegItemContent returns a lambda that is called with the item scope and the row
                // index.
                items(legs.size, contentType = ItemContentType(NullItemKey, legs)) { LegItemContent(legs, factorLegState)(this, it) }
            }
        }
    }
    factorLeg?.let { leg ->
        LegTimeDialog(
            title = "${leg.from} → ${leg.to}",
            computedSec = leg.seconds / leg.factor,
            factor = leg.factor,
            set = { f -> vm.setLegFactor(classicLegKey(leg.from, leg.to), f) },
            close = { factorLeg = null },
        )
    }
}

@Composable
private fun ControlPanel(
    vm: Vm, session: MapSession, xf: ViewXf,
    control: Control, numeric: Boolean, onClose: () -> Unit,
) {
    // Text fields are keyed on the control id, so choosing another control resets them from that
    // control's values.
    var numbers by remember(control.id) {
        mutableStateOf(control.numbers.joinToString("/"))
    }
    var code by remember(control.id) { mutableStateOf(control.code?.toString() ?: "") }
    var points by remember(control.id) { mutableStateOf(control.points?.toString() ?: "") }

    // при закрытии панели фокус с КП снимается
    DisposableEffect(control.id) {
        FocusClearer(session)
    }

    // фокус на КП и приближение к нему; текущий масштаб не уменьшается
    LaunchedEffect(control.id, xf.h) {
        session.focusId = control.id
        if (xf.h > 0f) {
            // The zoom makes eight radii span the shorter canvas side, limited to 0.3 to 6. For
            // example, a 1080-pixel side and r = 100 give 1.35, while r = 20 gives 6.75, which is
            // clamped to 6.
            val target = (minOf(xf.w, xf.h) / (control.r * 8f)).coerceIn(0.3f, 6f)
            // maxOf keeps a closer current zoom instead of zooming out.
            xf.center(Pt(control.x, control.y), maxOf(xf.s, target))
        }
    }

    // In a rogaine, a blank or non-numeric code or points field becomes null. Classic numbers
    // split on "/", ",", space and backslash, and unparsable pieces are dropped: "3/ 7,x" gives
    // [3, 7].
    val apply = {
        if (numeric) vm.assignControl(control.id, code.toIntOrNull(), points.toIntOrNull())
        else vm.assignControl(control.id, assignedNumbers = numbers
            .split("/", ",", " ", "\\").mapNotNull { it.trim().toIntOrNull() })
        onClose()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F2))
            .padding(8.dp),
    ) {
        // The heading tells whether the control was found automatically or added by hand, plus any
        // label read from the map.
        val src = if (control.auto) "найден автоматически" else "добавлен вами"
        val rec = control.label?.let { " · прочитано: $it" } ?: ""
        Text("КП в рамке ($src)$rec", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (numeric) {
                // The code field accepts digits only and at most three of them.
                OutlinedTextField(
                    value = code, onValueChange = { code = it.filter(Char::isDigit).take(3) },
                    label = { Text("Код КП") }, singleLine = true, modifier = Modifier.width(100.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { apply() }),
                )
                Spacer(Modifier.width(6.dp))
                // The hint shown in the points label is the first digit of the code as a number,
                // so "047" gives 47 and then 4. A blank code gives 0.
                val autoPts = code.toIntOrNull()?.toString()?.first()?.digitToInt() ?: 0
                // The points field accepts at most two digits. A blank field is sent as null.
                OutlinedTextField(
                    value = points, onValueChange = { points = it.filter(Char::isDigit).take(2) },
                    label = { Text("Очки ($autoPts)") }, singleLine = true, modifier = Modifier.width(110.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { apply() }),
                )
            } else {
                OutlinedTextField(
                    value = numbers, onValueChange = { numbers = it },
                    label = { Text("Номера (через /)") }, singleLine = true, modifier = Modifier.width(170.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { apply() }),
                )
            }
            Spacer(Modifier.width(6.dp))
            Button(onClick = apply) { Text("Назначить") }
        }
        Row {
            // Deletion is sent first and then the panel closes, which also clears the focus ring
            // through the DisposableEffect above.
            TextButton(onClick = { vm.deleteControl(control.id); onClose() }) { Text("Удалить КП") }
            TextButton(onClick = onClose) { Text("Отмена") }
        }
    }
}

// === Правка КП (панель ControlPanel): код и очки в рогейне, номера в классике ===
private fun Vm.assignControl(id: Int, code: Int? = null, points: Int? = null, assignedNumbers: List<Int>? = null) {
    // If the control is no longer in the session, nothing is sent.
    val control = session?.state?.controls?.firstOrNull { it.id == id } ?: return
    // Правка уходит только если значения действительно изменились
    if (assignedNumbers == null) {
        // A blank or non-numeric entry becomes null, so clearing a field sends JSON
        // null and clears the stored code or points.
        // The edit is sent only if the code or the points differ from the stored
        // values, so confirming unchanged text sends nothing.
        if (code != control.code || points != control.points) {
            edit(
                "kp_code",
                JSONObject().put("id", control.id)
                    .put("code", code ?: JSONObject.NULL)
                    .put("points", points ?: JSONObject.NULL)
            ) { e ->
                e.copy(controls = e.controls.map {
                    // The local transform writes the same code and points as the payload, so the
                    // screen matches what was sent.
                    if (it.id == control.id) it.copy(code = code, points = points) else it
                })
            }
        }
    } else {
        val numbers = assignedNumbers
        // The lists are compared by content and order, so "7/3" against a stored [3, 7] still
        // sends an edit.
        if (numbers != control.numbers) {
            edit(
                "kp_numbers",
                JSONObject().put("id", control.id).put("numbers", JSONArray(numbers))
            ) { e ->
                e.copy(controls = e.controls.map {
                    if (it.id == control.id) it.copy(numbers = numbers) else it
                })
            }
        }
    }
}

private fun Vm.deleteControl(id: Int) {
    // A control missing from the session is ignored.
    val control = session?.state?.controls?.firstOrNull { it.id == id } ?: return
    // КП не удаляется из списка, а помечается удалённым
    edit("kp_delete", JSONObject().put("id", control.id)) { e ->
        e.copy(controls = e.controls.map {
            // Because the entry stays in the list, its id still counts in handleTap's next-id
            // maximum and is never given to a new control.
            if (it.id == control.id) it.copy(deleted = true) else it
        })
    }
}

// === Диалог «масштаб карты» ===
@Composable
private fun ScaleDialog(current: Int?, done: (Int?) -> Unit) {
    // The text field is filled once from the current scale. The dialog leaves composition when
    // closed, so each opening starts from the current value.
    val text = remember { mutableStateOf(current?.toString() ?: "") }
    // Dismissing reports null, which onScaleChosen treats as keeping the stored scale.
    AlertDialog(
        onDismissRequest = { done(null) },
        confirmButton = { ConfirmScaleButton(done, text) },
        dismissButton = { ClearScaleButton(done) },
        title = { Text(if (current == null) "Масштаб не распознан" else "Масштаб карты") },
        text = { ScaleDialogBody(text) }
    )
}

// Диапазон допустимого масштабного знаменателя (1:N) для ручного ввода.
const val SCALE_MIN = 500
/**
 * confirmScale checks this range inclusively, so 250 or 150000 become null.
 */
const val SCALE_MAX = 100_000

/** Тело диалога ввода масштаба: подсказка + поле ввода + типовые масштабы. */
@Composable
fun ScaleDialogBody(scaleText: MutableState<String>) {
    // The chips below only fill the text field; the value still has to be confirmed.
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            "Укажите масштаб, напечатанный на карте (1:N).",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = scaleText.value,
            onValueChange = { value ->
                // В поле остаются только цифры.
                scaleText.value = value.filter { it.isDigit() }
            },
            prefix = { Text("1:") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
        ) {
            // Common scale denominators offered as one-tap choices.
            listOf(4000, 5000, 7500, 10000, 15000).forEach { n ->
                AssistChip(
                    onClick = { scaleText.value = n.toString() },
                    label = { Text(n.toString()) },
                    modifier = Modifier.padding(2.dp),
                )
            }
        }
    }
}

/** Кнопка подтверждения: парсит введённый знаменатель; вне допустимого диапазона передаёт null. */
@Composable
fun ConfirmScaleButton(onConfirm: (Int?) -> Unit, scaleText: MutableState<String>) {
    // The parsed value, or null when the text is empty or out of range, goes to the same callback
    // as the other button.
    TextButton(onClick = { onConfirm(scaleText.confirmScale()) }, content = okLabel)
}

/**
 * For example, "7500" gives 7500, while "" or "200" give null.
 */
private fun MutableState<String>.confirmScale(): Int? =
    value.toIntOrNull()?.takeIf { it in SCALE_MIN..SCALE_MAX }

/** Вторая кнопка диалога: передаёт null вместо масштаба. */
@Composable
fun ClearScaleButton(onConfirm: (Int?) -> Unit) {
    // onScaleChosen treats null as no change, so this button leaves the stored scale as it is.
    TextButton(onClick = { onConfirm(null) }, content = cancelLabelRepeat)
}

/**
 * Shows speed settings in a dialog. Edits go to the map's own speeds when the session has them, or
 * to the active profile otherwise. A second dialog renames the profile held in profileState.
 */
@Composable
private fun SpeedsDialog(vm: Vm, close: () -> Unit) {
    // Holds the profile being renamed; while it is non-null, the rename dialog is shown on top.
    val profileState = remember { mutableStateOf<SpeedProfile?>(null) }
    val session = vm.session
    val current = session?.state?.speeds
    // A map has its own speeds exactly when its state carries a speeds value.
    val isMap = current != null
    val speeds = vm.speedsFor(session)

    fun put(s: Speeds) {
        if (isMap) vm.setMapSpeeds(s) else vm.updateSpeeds(s)
    }

    Dialog(onDismissRequest = close) {
        Surface(shape = MaterialTheme.shapes.large) {
            SpeedsDialogContent(session, isMap, vm, speeds, profileState, close)
        }
    }

    val editingProfile = profileState.value
    if (editingProfile != null) {
        val initialName = editingProfile.name
        // The name field is keyed on the profile id, so renaming a different profile starts from
        // that profile's name.
        val nameState = remember(editingProfile.id) { mutableStateOf(initialName) }
        AlertDialog(
            onDismissRequest = { profileState.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val profile = vm.profiles.list.find { it.id == editingProfile.id }
                    if (profile != null) {
                        // The profile is looked up again by id from the current list. A blank name
                        // keeps the old one.
                        vm.changeProfiles(vm.profiles.update(profile.copy(name = nameState.value.ifBlank { profile.name })))
                    }
                    profileState.value = null
                }) { Text("Done") }
            },
            title = { Text("Edit profile") },
            text = {
                OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, singleLine = true)
            },
        )
    }
}

/**
 * Lays out the speed editor. It includes a switch between map-specific and profile speeds, profile
 * management shown only when profile speeds apply, a pace scale, obstacle crossing times and
 * per-surface paces. Every change goes through put, which picks the map or the profile by
 * ownSpeeds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SpeedsDialogContent(
    session: MapSession?,
    ownSpeeds: Boolean,
    vm: Vm,
    speeds: Speeds,
    state: MutableState<SpeedProfile?>,
    onClose: () -> Unit,
) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            if (session != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Turning the switch on copies the current profile speeds into the map;
                    // turning it off sets the map speeds to null, so the profile applies again.
                    Switch(
                        checked = ownSpeeds,
                        onCheckedChange = {
                            vm.setMapSpeeds(if (it) vm.speeds.copy() else null)
                        },
                    )
                    Text(
                        if (ownSpeeds) " Свои скорости для этой карты"
                        else " Скорости профиля (для всех карт)",
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // Profile chips and buttons appear only while the map uses profile speeds, because
            // with own speeds they would have no effect here.
            if (!ownSpeeds) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    vm.profiles.list.forEach { p ->
                        FilterChip(
                            selected = p.id == vm.profiles.activeId,
                            onClick = { vm.changeProfiles(vm.profiles.withActive(p.id)) },
                            label = { Text(p.name) },
                            modifier = Modifier.padding(2.dp),
                        )
                    }
                    // The new profile's id is the current time in milliseconds and its speeds are
                    // copied from the active profile. The rename dialog opens for it right away.
                    TextButton(onClick = {
                        val active = vm.profiles.active
                        val copy = SpeedProfile(
                            System.currentTimeMillis(),
                            active.name + " (копия)",
                            active.speeds.copy(),
                        )
                        vm.changeProfiles(vm.profiles.add(copy))
                        state.value = copy
                    }) { Text("+ Профиль") }
                }
                Row {
                    TextButton(onClick = {
                        val p = vm.profiles.active
                        state.value = p
                    }) { Text("Переименовать") }
                    // Removing is disabled when only one profile is left, so an active profile
                    // always exists.
                    TextButton(
                        onClick = { vm.changeProfiles(vm.profiles.remove(vm.profiles.activeId)) },
                        enabled = vm.profiles.list.size > 1,
                    ) { Text("Удалить") }
                }
            } else {
                Text(
                    "Профиль «${vm.profiles.active.name}» не меняется.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("Темп, мин/км — тяните метки", modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleSmall)
            // Each drag on the pace scale stores a copy of the speeds with that kind's pace
            // changed.
            PaceScale(speeds) { kind, value ->
                put(ownSpeeds, vm, speeds.copyWith(kind, value))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Все сразу:", style = MaterialTheme.typography.bodySmall)
                // The two buttons pass factors 0.95 and 1.05 to Speeds.scaled.
                TextButton(onClick = {
                    put(ownSpeeds, vm, speeds.scaled(0.95f))
                }) { Text("−5 %") }
                TextButton(onClick = {
                    put(ownSpeeds, vm, speeds.scaled(1.05f))
                }) { Text("+5 %") }
            }

            Text("Препятствия", style = MaterialTheme.typography.titleSmall)
            for (k in CROSSABLE) {
                val terrain = Terrain.byCode[k]
                val cross = speeds.crossSec[k]
                val mpk = speeds.minPerKm[k]
                // Препятствие доступно, если задано время перехода или темп.
                val open = cross.isFinite() || mpk.isFinite()
                // The crossing time is shown in preference to the pace; for example, 45.4 becomes
                // "45 с".
                val label = when {
                    cross.isFinite() -> "${cross.roundToInt()} с"
                    mpk.isFinite() -> "%.1f мин/км".format(mpk)
                    else -> "нельзя"
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(14.dp).background(Color(terrain.color or 0xFF000000L)))
                    Text(
                        if (k == 14) "Перелезть забор" else "Перейти ручей / реку",
                        Modifier.weight(1f).padding(start = 8.dp),
                    )
                    Text(label, style = MaterialTheme.typography.bodySmall)
                    Switch(
                        checked = open,
                        onCheckedChange = { put(ownSpeeds, vm, speeds.withCross(k, if (it) 30f else Float.POSITIVE_INFINITY)) },
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // The slider runs from 5 to 600 s and snaps to multiples of 5: 47 gives 45 and 48
                // gives 50. A stored value outside the range is shown at the nearest end.
                if (cross.isFinite()) Slider(
                    value = cross.coerceIn(5f, 600f),
                    onValueChange = { v ->
                        val snapped = ((v / 5f).roundToInt()) * 5f
                        put(ownSpeeds, vm, speeds.withCross(k, snapped))
                    },
                    valueRange = 5f..600f,
                )
            }

            Text("Каждое покрытие отдельно", style = MaterialTheme.typography.titleSmall)
            // Редактируемые покрытия, кроме препятствий выше.
            val surfaces = Terrain.kinds.filter { it.editable && it.code !in CROSSABLE }
            for (kind in surfaces) {
                val mpk = speeds.minPerKm[kind.code]
                val passable = mpk.isFinite()
                Column(Modifier.padding(vertical = 2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).background(Color(kind.color or 0xFF000000L)))
                        Text(kind.title, Modifier.weight(1f).padding(start = 8.dp))
                        Text(
                            if (passable) "%.1f".format(mpk) else "нельзя",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Switch(
                            checked = passable,
                            onCheckedChange = { on ->
                                val v = if (on) speeds.minPerKm[kind.code].let { if (it.isFinite()) it else 7f }
                                    else Float.POSITIVE_INFINITY
                                put(ownSpeeds, vm, speeds.copyWith(kind.code, v))
                            },
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                    // Pace is edited from 3 to 60 min/km and stored as given by the slider,
                    // without rounding.
                    if (passable) Slider(
                        value = mpk.coerceIn(3f, 60f),
                        onValueChange = { v -> put(ownSpeeds, vm, speeds.copyWith(kind.code, v)) },
                        valueRange = 3f..60f,
                    )
                }
            }

            Row(verticalAlignment = Alignment.Top) {
                // Both presets replace all speeds at once, in the map or in the profile according
                // to ownSpeeds.
                TextButton(onClick = {
                    put(ownSpeeds, vm, Speeds.defaults())
                }) { Text("Сбросить") }
                TextButton(onClick = {
                    put(ownSpeeds, vm, Speeds.walking())
                }) { Text("Пешеход") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Готово") }
            }
        }
}

/** Единственная точка сохранения скоростей. */
private fun put(ownSpeeds: Boolean, vm: Vm, s: Speeds) = if (ownSpeeds) vm.setMapSpeeds(s) else vm.updateSpeeds(s)

private fun speedsDialogCross(speeds: Speeds, code: Int, variant: Boolean, vm: Vm, checked: Boolean): Unit =
    put(variant, vm,
        if (checked) speeds.withCross(code, if (code == 14) 60f else 120f)   // default
        else         speeds.withCross(code, Float.POSITIVE_INFINITY).copyWith(code, Float.POSITIVE_INFINITY)
    )

private fun speedsDialogKindDefault(speeds: Speeds, kind: Terrain.Kind, variant: Boolean, vm: Vm, checked: Boolean): Unit =
    put(variant, vm,
        speeds.copyWith(
            kind.code,
            if (checked) kind.defaultMinPerKm ?: 10f else Float.POSITIVE_INFINITY
        )
    )

// Stores the value rounded to one decimal place
private fun speedsDialogKindRounded(speeds: Speeds, kind: Terrain.Kind, variant: Boolean, vm: Vm, value: Float): Unit =
    put(variant, vm,
        speeds.copyWith(kind.code, (value * 10f).roundToInt() / 10f)
    )

private fun speedsDialogState(state: MutableState<String>): String = state.value

/**
 * Used by selectMode to switch the screen mode.
 */
private fun mapScreenSetMode(state: MutableState<Mode>, mode: Mode) {
    state.value = mode
}

/**
 * Used by handleTap to open ControlPanel for a hit or newly added control.
 */
private fun mapScreenSetControl(state: MutableState<Control?>, control: Control?) {
    state.value = control
}

fun mapCanvasSetPoints(state: MutableState<List<Pt>>, list: List<Pt>) {
    state.value = list
}

fun mapCanvasSetPair(state: MutableState<Pair<Control, Pt>?>, pair: Pair<Control, Pt>?) {
    state.value = pair
}

fun legsPanelSetLeg(state: MutableState<Leg?>, leg: Leg?) {
    state.value = leg
}

private fun controlPanelSetFirst(state: MutableState<String>, text: String) {
    state.value = text
}

private fun controlPanelSetSecond(state: MutableState<String>, text: String) {
    state.value = text
}

private fun controlPanelSetThird(state: MutableState<String>, text: String) {
    state.value = text
}

private fun scaleDialogSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun speedsDialogSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun speedsDialogSetProfile(state: MutableState<SpeedProfile>, p: SpeedProfile) {
    state.value = p
}
