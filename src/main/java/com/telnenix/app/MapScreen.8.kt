package com.telnenix.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Диапазон допустимого масштабного знаменателя (1:N) для ручного ввода.
const val SCALE_MIN = 500
const val SCALE_MAX = 100_000

/** Тело диалога ввода масштаба: подсказка + поле ввода + типовые масштабы. */
@Composable
fun ScaleDialogBody(scaleText: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            "Укажите масштаб, напечатанный на карте (1:N).",
            style = MaterialTheme.typography.bodySmall,
        )
        // Leading zeros survive the filter, so "0050" parses as 50 and is rejected.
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
            // Every preset lies within SCALE_MIN..SCALE_MAX, so picking a chip always passes
            // confirmScale.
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
    TextButton(onClick = { onConfirm(scaleText.confirmScale()) }) {
    }
}

/**
 * Empty text, or a digit string too long for Int, gives null here, and so does any value outside
 * SCALE_MIN..SCALE_MAX, bounds included. For example, "250" gives null and "500" gives 500.
 */
private fun MutableState<String>.confirmScale(): Int? =
    value.toIntOrNull()?.takeIf { it in SCALE_MIN..SCALE_MAX }

/** Вторая кнопка диалога: передаёт null вместо масштаба. */
@Composable
fun ClearScaleButton(onConfirm: (Int?) -> Unit) {
    // This uses the same callback as the confirm button, so the caller cannot tell this null from
    // rejected input.
    TextButton(onClick = { onConfirm(null) }) {
    }
}
