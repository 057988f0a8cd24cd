package com.telnenix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SpeedsDialogContent(
    session: MapSession?,
    ownSpeeds: Boolean,
    vm: Vm,
    speeds: Speeds,
    state: MutableState<SpeedProfile>,
    onClose: () -> Unit,
) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            // The per-map switch appears only while a map session is open.
            if (session != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = ownSpeeds,
                        onCheckedChange = {
                            vm.mapSpeeds = if (it) vm.speeds.copy() else null
                        },
                    )
                    Text(
                        if (ownSpeeds) " Свои скорости для этой карты"
                        else " Скорости профиля (для всех карт)",
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // Profile controls are hidden while the map has its own speeds, because edits then
            // leave the profile untouched.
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
                    // The new profile copies the active one's speeds and takes the current time in
                    // milliseconds as its id. It is then put into state, as Rename does with the
                    // active profile.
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
            PaceScale(speeds) { kind, value ->
                put(ownSpeeds, vm, speeds.copyWith(kind, value))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Все сразу:", style = MaterialTheme.typography.bodySmall)
                // Each tap scales the current speeds, so two taps of +5 % give 1.05², about
                // 1.1025, not 1.10.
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
                // A finite crossing time is shown in preference to the pace.
                val label = when {
                    cross.isFinite() -> "${cross.roundToInt()} с"
                    mpk.isFinite() -> "%.1f мин/км".format(mpk)
                    else -> "нельзя"
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // OR-ing in 0xFF000000 sets the alpha byte, so a stored 0xRRGGBB colour is
                    // drawn fully opaque instead of transparent.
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
                                put(ownSpeeds, vm, speeds.withMinPerKm(kind.code, v))
                            },
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                    // Same clamping as the crossing slider, over 3 to 60 min/km.
                    if (passable) Slider(
                        value = mpk.coerceIn(3f, 60f),
                        onValueChange = { v -> put(ownSpeeds, vm, speeds.withMinPerKm(kind.code, v)) },
                        valueRange = 3f..60f,
                    )
                }
            }

            Row(verticalAlignment = Alignment.Top) {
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
private fun put(ownSpeeds: Boolean, vm: Vm, s: Speeds) = vm.setSpeeds(ownSpeeds, s)
