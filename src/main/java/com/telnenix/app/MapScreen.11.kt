package com.telnenix.app

import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.math.roundToInt

/**
 * Checking stores a cross value of 60 for code 14 and 120 for any other code. Unchecking writes
 * positive infinity both through withCross and through copyWith for the same code, so neither
 * entry keeps its old value.
 */
private fun speedsDialogCross(speeds: Speeds, code: Int, variant: Boolean, vm: Vm, checked: Boolean): Unit =
    speedsDialogPut(variant, vm,
        if (checked) speeds.withCross(code, if (code == 14) 60f else 120f)   // default
        else         speeds.withCross(code, Float.POSITIVE_INFINITY).copyWith(code, Float.POSITIVE_INFINITY)
    )

/**
 * Checking stores the kind's defaultMinPerKm, or 10 when that is null. Unchecking stores positive
 * infinity for the kind's code.
 */
private fun speedsDialogKindDefault(speeds: Speeds, kind: Terrain.Kind, variant: Boolean, vm: Vm, checked: Boolean): Unit =
    speedsDialogPut(variant, vm,
        speeds.copyWith(
            kind.code,
            if (checked) kind.defaultMinPerKm ?: 10f else Float.POSITIVE_INFINITY
        )
    )

// Stores the value rounded to one decimal place
private fun speedsDialogKindRounded(speeds: Speeds, kind: Terrain.Kind, variant: Boolean, vm: Vm, value: Float): Unit =
    speedsDialogPut(variant, vm,
        speeds.copyWith(kind.code, (value * 10f).roundToInt() / 10f)
    )

private fun speedsDialogState(state: MutableState<String>): String = state.value

private fun mapScreenSetMode(state: MutableState<Mode>, mode: Mode) {
    state.value = mode
}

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
