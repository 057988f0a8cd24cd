/*
 * Renders one leg of a lazy list as a single line of text. The line shows the endpoints, the
 * rounded distance in metres, the formatted time and fastShare as a percentage. Clicking the line
 * puts the leg into the shared edit state through EditLegAction.
 */
package com.telnenix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

class LegItemContent(
    private val items: List<Leg>,
    private val editLeg: MutableState<Leg?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val leg = items[i]
        // A NaN time marks an impassable leg, which gets a fixed message; below, its click is
        // disabled.
        val text = if (leg.seconds.isNaN()) {
            leg.from + " → " + leg.to + ": пути нет (непроходимо)"
        } else {
            // When factor is not 1, the unscaled estimate seconds / factor is appended: 600 s at
            // factor 1.5 also shows 400 s. A fastShare of 0.73 shows as 73%.
            leg.from +
                " → " +
                leg.to +
                ": " +
                (leg.meters.roundToInt()) +
                " м, " +
                fmtTime(leg.seconds) +
                (if (leg.factor == 1f) {
                    ""
                } else {
                    " (своё, расчёт " + fmtTime(leg.seconds / leg.factor) + ")"
                }) +
                ", по тропам/дорогам " +
                (leg.fastShare * 100.0).roundToInt() +
                "%  ✎"
        }
        val passable = !leg.seconds.isNaN()
        // remember(leg) keeps one click action per leg, so a new EditLegAction is built only when
        // the leg changes.
        val onClick = remember(leg) { EditLegAction(leg, editLeg) }
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            modifier =
                Modifier.fillMaxWidth().clickable(enabled = passable, onClick = onClick).padding(vertical = 3.dp),
        )
    }
}
