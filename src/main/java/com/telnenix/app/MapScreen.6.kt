package com.telnenix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun ControlPanel(
    vm: Vm, session: MapSession, xf: ViewXf,
    control: Control, numeric: Boolean, onClose: () -> Unit,
) {
    // Keyed on control.id, so selecting another control resets the fields, but edits to this
    // control's data do not.
    var numbers by remember(control.id) {
        mutableStateOf(control.numbers.joinToString("/"))
    }
    var code by remember(control.id) { mutableStateOf(control.code?.toString() ?: "") }
    var points by remember(control.id) { mutableStateOf(control.points?.toString() ?: "") }

    // при закрытии панели фокус с КП снимается
    DisposableEffect(control.id) {
        // Also runs when control.id changes, before the next effect sets the new focus.
        onDispose { session.clearFocus() }
    }

    // фокус на КП и приближение к нему; текущий масштаб не уменьшается
    LaunchedEffect(control.id, xf.h) {
        session.setFocusId(control.id)
        // h is 0 until the view is measured. Since h is a key, the effect runs again once it is
        // known.
        if (xf.h > 0f) {
            // The control's radius takes an eighth of the shorter side, clamped to 0.3–6; e.g.
            // w=1080, h=1920, r=20 gives 1080/160 = 6.75, clamped to 6. maxOf keeps the current
            // zoom if it is already closer.
            val target = (minOf(xf.w, xf.h) / (control.r * 8f)).coerceIn(0.3f, 6f)
            xf.center(Pt(control.x, control.y), maxOf(xf.s, target))
        }
    }

    // Words that are not numbers are dropped, e.g. "31/ 32,x" gives [31, 32]. Empty fields pass
    // null or an empty list.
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
        val src = if (control.auto) "найден автоматически" else "добавлен вами"
        val rec = control.label?.let { " · прочитано: $it" } ?: ""
        Text("КП в рамке ($src)$rec", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (numeric) {
                OutlinedTextField(
                    value = code, onValueChange = { code = it.filter(Char::isDigit).take(3) },
                    label = { Text("Код КП") }, singleLine = true, modifier = Modifier.width(100.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { apply() }),
                )
                Spacer(Modifier.width(6.dp))
                // The label hint is the first digit of the code with leading zeros dropped, e.g.
                // "075" gives 75 and then 7. An empty code gives 0.
                val autoPts = code.toIntOrNull()?.toString()?.first()?.digitToInt() ?: 0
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
            TextButton(onClick = { vm.deleteControl(control.id); onClose() }) { Text("Удалить КП") }
            TextButton(onClick = onClose) { Text("Отмена") }
        }
    }
}
