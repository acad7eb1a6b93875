/*
 * Renders one lazy-list entry per day group. Each entry has a header row with the day label from
 * dayRu and the day's summed kop passed to rub, followed by that day's spends newest first.
 * Clicking a spend stores it in the shared editing state, just as the category list does.
 */
package dev.ralmero

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

class SpendDayItems(
    private val byDay: List<Pair<LocalDate, List<Spend>>>,
    private val today: LocalDate,
    private val editing: MutableState<Spend?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // The index comes from the lazy list and must lie within byDay, or this lookup throws an
        // index-out-of-bounds exception.
        val (day, list) = byDay[i]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                dayRu(day, today),
                Modifier.weight(1f),
                color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            // Sums the kop of every spend on this day. For example, spends of 150 and 250 pass 400
            // to rub. An empty list passes 0.
            Text(rub(list.sumOf { it.kop }), color = muted, fontSize = 13.sp)
        }
        // Sorts by at here, so the newest spend comes first whatever order the day's list arrives
        // in.
        for (s in list.sortedByDescending { it.at }) SpendRow(s, today, onClick = { editing.value = s })
    }
}
