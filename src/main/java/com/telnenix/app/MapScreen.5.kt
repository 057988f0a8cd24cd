package com.telnenix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun LegsPanel(
    vm: Vm,
    session: MapSession,
    open: Boolean,
    onToggle: () -> Unit
) {
    val legs = session.legs
    var factorLeg by remember { mutableStateOf<Leg?>(null) }
    // Перегоны без рассчитанного времени (NaN) в итог не входят
    val measured = legs.filterNot { it.seconds.isNaN() }
    val total = measured.sumOf { it.seconds }
    val meters = measured.sumOf { it.meters }
    // Legs without a computed time, reported in the headline as "без пути".
    val hidden = legs.size - measured.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F2F2))
            .clickable(onClick = onToggle)
            .padding(8.dp)
    ) {
        // Branch order matters: a missing scale wins even when legs exist, and the empty-legs hint
        // is suppressed while routing runs.
        val headline = when {
            session.state.scale == null ->
                "Задайте масштаб, чтобы построить маршрут"
            legs.isEmpty() && !session.routing ->
                "Нет перегонов: нужны КП с номерами (и старт)"
            else -> {
                // Meters become km with one decimal, e.g. 12345 m gives "12.3 км".
                val itogo = "Итого %.1f км, %s".format(meters / 1000.0, fmtTime(total))
                val noPath = if (hidden > 0) ", без пути: $hidden" else ""
                itogo + noPath + (if (open) "  ▾" else "  ▸ перегоны")
            }
        }
        Text(headline, style = MaterialTheme.typography.titleSmall)
        if (open) {
            // Capped at 220 dp so long leg lists scroll inside the panel.
            LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                items(legs) { leg -> LegRow(leg, onClick = { factorLeg = leg }) }
            }
        }
    }
    // Divides out the applied factor to show the unadjusted time, e.g. 600 s at factor 1.5 gives
    // 400 s. Dismissing clears the leg and closes the dialog.
    factorLeg?.let { leg ->
        LegTimeDialog(
            title = "${leg.from} → ${leg.to}",
            rawSec = leg.seconds / leg.factor,
            current = leg.factor,
            onApply = { f -> vm.setLegFactor(classicLegKey(leg.from, leg.to), f) },
            onDismiss = { factorLeg = null },
        )
    }
}
