package com.telnenix.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val KP_COLOR = Color(0xFFC800C8)
private val ROUTE_COLOR = Color(0xFFFF00DC)

@Composable
fun MapScreen(vm: Vm) {
    val session = vm.session
    // Until a session exists only a spinner is shown, and the function returns before any of the
    // remembered state below is created.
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
    var mode by remember { mutableStateOf(Mode.VIEW) }
    var showTerrain by remember { mutableStateOf(true) }
    var showRoute by remember { mutableStateOf(true) }
    var showRelief by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<Control?>(null) }
    var showSpeeds by remember { mutableStateOf(false) }
    // Evaluated only once, so the dialog opens by itself only if the scale is missing when this
    // state is first created.
    var showScaleDialog by remember { mutableStateOf(session.state.scale == null) }
    var legsExpanded by remember { mutableStateOf(false) }
    var showCodes by remember { mutableStateOf(false) }
    // нижняя панель: развернута целиком или свернута в одну строку
    var panelFull by remember { mutableStateOf(true) }
    // viewport пересоздаем на каждую сессию
    val xf = remember(session.id) { ViewXf() }
    Column(Modifier.fillMaxSize()) {
    // If no job matches the session, the header falls back to the generic title.
    val job = vm.jobs.firstOrNull { it.id == session.id }
    Header(
        job?.title ?: "Карта",
        onBack = { vm.go(Screen.Jobs) },
        actions = {
            TextButton(onClick = { showScaleDialog = true }) {
                Text(session.state.scale?.let { "1:$it" } ?: "масштаб")
            }
            IconButton(onClick = { showSpeeds = true }) {
                Icon(Icons.Default.Security, contentDescription = "скорости для антиреза")
            }
        },
    )
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        MapCanvas(
            vm, session, xf, mode,
            showTerrain && !showCodes, showRoute, showRelief,
        ) { point ->
            // тап по КП открывает его; на пустом месте действует текущий режим
            val hit = session.state.controls.firstOrNull { !it.deleted && it.hit(point) }
            when {
                // In drawing modes a tap on a control does not select it and falls through to the
                // mode's action; in VIEW a tap on empty space does nothing.
                hit != null && !mode.draws -> selected = hit
                mode == Mode.KP -> vm.addControlAt(point)
                mode == Mode.START -> vm.setStart(point)
                mode == Mode.FINISH -> vm.setFinish(point)
            }
        }
        // Overlay badges are hidden while the codes bar is open.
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
                val missing = codesToCheck(session.state).size
                if (missing > 0) {
                    Badge("КП без кода или с сомнительным кодом: $missing — «Проверить коды» внизу")
                }
                if (session.state.start == null) {
                    Badge("поставьте старт (режим «Старт»)")
                }
            } else {
                courseProblems(session.state)?.let { Badge(it) }
                // Shown when no remaining control has any number, meaning no course order was
                // found.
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
    // Copied into a local so the null check can smart-cast it, which a delegated var does not
    // allow.
    val sel = selected
    // Bottom area priority: an open control panel wins over the codes bar, which wins over the
    // collapsed and full panels.
    if (sel != null) {
        ControlPanel(
            vm, session, xf, sel, session.state.rogaine, onClose = { selected = null },
        )
    } else if (showCodes) {
        CodesBar(vm, session, xf, onClose = { showCodes = false })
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
            // Undo is disabled while the undo stack is empty.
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
        TextButton(onClick = { panelFull = false }, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Text("▼")
        }
        Mode.entries.forEach { m ->
            if (m == Mode.FINISH && !session.state.rogaine) return@forEach
            FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m.title) },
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
        // The relief toggle appears only when relief data is loaded.
        if (session.relief != null) {
            Checkbox(checked = showRelief, onCheckedChange = { showRelief = it })
            Text("рельеф")
        }
        Spacer(Modifier.weight(1f))
        FilterChip(
            selected = session.state.rogaine,
            onClick = {
                val newKind = if (session.state.rogaine) "classic" else "rogaine"
                val ctrl: (Control) -> Control = {
                    // при включении рогейна КП без кода с единственным номером получает этот номер как код
                    if (it.code == null && it.numbers.size == 1)
                        it.copy(code = it.numbers[0]) else it
                }
                vm.edit("kind", newKind) {
                    // Codes are filled in only when switching to rogaine; switching back to
                    // classic keeps them. For example, a control with numbers [5] and no code gets
                    // code 5, while one with [3, 7] stays without a code.
                    if (newKind == "rogaine") it.copy(controls = it.controls.map(ctrl), kind = newKind)
                    else it.copy(kind = newKind)
                }
            },
            label = { Text("Рогейн") },
        )
    }
    if (session.state.rogaine) {
        RogainePanel(
            vm, session, legsExpanded, { legsExpanded = !legsExpanded },
            onCodes = { showCodes = true },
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
    if (showScaleDialog) {
        // диалог масштаба; сразу открыт, если масштаб не задан
        ScaleDialog(session.state.scale) { s ->
            showScaleDialog = false
            // The dialog closes on any result, but the scale is set only for a non-null value that
            // differs from the current one, so cancelling or re-entering the same scale changes
            // nothing.
            if (s != null && s != session.state.scale) vm.setScale(s)
        }
    }
}
