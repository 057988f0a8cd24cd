package com.telnenix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

// === Диалог правки КП ===
@Composable
private fun ControlPanel(
    control: Control,
    editCode: Boolean,
    vm: Vm,
    onClose: () -> Unit
) {
    // The fields are seeded once from the control passed in; remember has no key, so they are not
    // reseeded if that control changes while the dialog is open.
    var numbersText by remember { mutableStateOf(control.numbers.joinToString(" ")) }
    var codeText by remember { mutableStateOf(control.code?.toString() ?: "") }
    var pointsText by remember { mutableStateOf(control.points?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                // Правка уходит только если значения действительно изменились
                if (editCode) {
                    // A blank or non-numeric entry becomes null, so clearing a field sends JSON
                    // null and clears the stored code or points.
                    val code = codeText.toIntOrNull()
                    val points = pointsText.toIntOrNull()
                    // The edit is sent only if the code or the points differ from the stored
                    // values, so confirming unchanged text sends nothing.
                    if (code != control.code || points != control.points) {
                        vm.edit(
                            "kp_code",
                            JSONObject().put("id", control.id)
                                .put("code", code ?: JSONObject.NULL)
                                .put("points", points ?: JSONObject.NULL)
                        ) { e ->
                            e.copy(controls = e.controls.map {
                                // Only the control with the same id is replaced; all others are
                                // kept as they are.
                                if (it.id == control.id) it.copy(code = code, points = points) else it
                            })
                        }
                    }
                } else {
                    val numbers = Control.parseNumbers(numbersText)
                    if (numbers != control.numbers) {
                        vm.edit(
                            "kp_numbers",
                            JSONObject().put("id", control.id).put("numbers", JSONArray(numbers))
                        ) { e ->
                            e.copy(controls = e.controls.map {
                                if (it.id == control.id) it.copy(numbers = numbers) else it
                            })
                        }
                    }
                }
                onClose()
            }) { Text("Готово") }
        },
        dismissButton = {
            Row {
                // Deleting discards any unconfirmed text typed into the fields.
                TextButton(onClick = {
                    // КП не удаляется из списка, а помечается удалённым
                    vm.edit("kp_delete", JSONObject().put("id", control.id)) { e ->
                        e.copy(controls = e.controls.map {
                            if (it.id == control.id) it.copy(deleted = true) else it
                        })
                    }
                    onClose()
                }) { Text("Удалить") }
                TextButton(onClick = onClose) { Text("Отмена") }
            }
        },
        text = {
            Column {
                // Only the current mode's fields are shown, and confirm reads only those.
                if (editCode) {
                    OutlinedTextField(value = codeText, onValueChange = { codeText = it }, singleLine = true)
                    OutlinedTextField(value = pointsText, onValueChange = { pointsText = it }, singleLine = true)
                } else {
                    OutlinedTextField(value = numbersText, onValueChange = { numbersText = it }, singleLine = true)
                }
            }
        }
    )
}

// === Диалог «масштаб карты» ===
@Composable
private fun ScaleDialog(current: Int?, done: (Int?) -> Unit) {
    var text by remember { mutableStateOf(current?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = { done(null) },
        confirmButton = {
            TextButton(onClick = { done(text.toIntOrNull()) }) { Text("Готово") }
        },
        dismissButton = {
            TextButton(onClick = { done(null) }) { Text("Отмена") }
        },
        title = { Text(if (current == null) "Масштаб не распознан" else "Масштаб карты") },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true)
        }
    )
}
