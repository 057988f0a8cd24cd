package com.telnenix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// This file shows part of the MapScreen top-level functions: state readers and writers,
// the header buttons, the map tap handler and the badge. Members used here but declared elsewhere:
//   fun hitControl(st: EditState, p: Pt, minR: Float): Control?
//   private fun setMode(state: MutableState<Mode>, mode: Mode)
//   private fun setControl(state: MutableState<Control?>, control: Control)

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

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, v: Boolean) {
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

@Composable
private fun RowScope.headerButtons(
    vm: Vm,
    scaleMenuOpen: MutableState<Boolean>,
    session: MapSession,
    flagD: MutableState<Boolean>,
) {
    // The scale button opens the scale menu
    val scale = session.state.scale
    TextButton(
        onClick = { writeScaleMenu(scaleMenuOpen, true) },
        content = { Text(if (scale == null) "Масштаб?" else "1:$scale") },
    )

    TextButton(onClick = { writeFlagD(flagD, true) }, content = { buttonLabel() })

    // Shares the error review; disabled while a share is in progress
    TextButton(
        enabled = !vm.reviewBusy,
        onClick = { vm.shareReviewLink() },
        content = { Text(if (vm.reviewBusy) "…" else "Ошибки", maxLines = 1) },
    )
}

private fun handleTap(
    session: MapSession,
    vm: Vm,
    modeState: MutableState<Mode>,
    controlState: MutableState<Control?>,
    tap: Pt,
) {
    // Uses a minimum radius of 0; only the KP and default branches read the result.
    val hit = hitControl(session.state, tap, 0f)
    val mode: Mode = readMode(modeState)
    when (mode) {
        // A tap on a control still moves the start here, because the hit is ignored.
        Mode.START -> {

                vm.edit("start_set", JSONObject().put("x", tap.x).put("y", tap.y)) { st: EditState ->
                    st.copy(start = tap)
                }
        }
        Mode.FINISH -> {
            vm.edit("finish_set", JSONObject().put("x", tap.x).put("y", tap.y)) { st: EditState ->
                st.copy(finish = tap)
            }
        }
        Mode.KP -> {
            // Tapping an existing control selects it
            if (hit != null) {
                setControl(controlState, hit)
            } else {
                // Empty map in KP mode adds a control with the median radius of the existing ones
                val active =
                    session.state.controls
                        .filter { !it.deleted }
                // The median pick below depends on this sort.
                val radii: List<Float> = active.map { it.r }.sorted()
                // Uses the stored radius nearest the middle of the sorted list; with fewer than 3
                // active controls it falls back to basePxPerMm times 3. Radii [10, 12, 20, 30]
                // give index 2, so 20; for an even count this is the upper of the two middle
                // values.
                val med =
                    if (radii.size < 3) {
                        session.result.basePxPerMm * 3f
                    } else {
                        radii[radii.size / 2]
                    }
                // Takes the highest id over all controls, deleted ones included, so a deleted
                // control's id is never handed out again; an empty list starts at 0.
                val nextId = (session.state.controls.maxOfOrNull { it.id } ?: -1) + 1
                val kp = Control(nextId, tap.x.toFloat(), tap.y.toFloat(), med, emptyList(), null, false)
                vm.edit("kp_add", kp.toJson()) { st2: EditState ->
                    st2.copy(controls = st2.controls + kp)
                }
                // The new control is selected right after it is added.
                setControl(controlState, kp)
            }
        }
        else -> {
            // In other modes a tap only selects a control under it
            if (hit != null) setControl(controlState, hit)
        }
    }
}

private fun selectMode(
    mode: Mode,
    state: MutableState<Mode>,
) {
    setMode(state, mode)
}

private fun onScaleChosen(
    session: MapSession,
    vm: Vm,
    scaleMenuOpen: MutableState<Boolean>,
    i: Int?,
) {
    // The menu closes on every call, including a null choice, which only dismisses it.
    writeScaleMenu(scaleMenuOpen, false)
    val idx = i
    if (idx != null) {
        val chosen = idx
        // An edit is recorded when no scale is set yet or when the chosen scale differs; picking
        // the current scale records nothing.
        if (session.state.scale ==
            null
        ) {
            vm.edit("scale", i) { st: EditState -> st.copy(scale = chosen) }
        } else if (chosen != session.state.scale) {
            vm.edit("scale", i) { st: EditState -> st.copy(scale = chosen) }
        }
    }
}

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
