package dev.ralmero

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Сводка событий на день: верхние события, тап на строку → onOpen, ссылка на все события. */
@Composable
fun EventStrip(day: LocalDate, onOpen: (String) -> Unit, onAll: () -> Unit) {
    val top = EventRepo.onTop(day)
    val total = EventRepo.events.count { it.deletedAt == 0L }
    // The strip is hidden only when nothing is on top and no event is live. With top empty but
    // total above zero, only the link is drawn.
    if (top.isEmpty() && total == 0) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        for (e in top) {
            val st = e.state(day)
            // Any state other than "running" or "soon" shows the unclosed-period text, but only
            // "overdue" gets the warn colour.
            val line = when (st) {
                "running" -> "идёт · день ${e.dayIndex(day) ?: 1} из ${e.days()}"
                "soon" -> {
                    val n = ChronoUnit.DAYS.between(day, e.fromDay())
                    // A gap of 1 day or less, including zero or negative, reads as "tomorrow".
                    if (n <= 1) "начнётся завтра" else "начнётся через $n дн."
                }
                else -> "период кончился, не закрыто"
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(levelFill(e.level), RoundedCornerShape(10.dp))
                    .border(1.5.dp, fg, RoundedCornerShape(10.dp))
                    .clickable(onClick = remember(onOpen, e) { { onOpen(e.id) } })
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(e.title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("$line · ${dayShort(e.fromDay())}–${dayShort(e.toDay())}",
                        color = if (st == "overdue") warn else muted, fontSize = 13.sp)
                }
                Text("›", color = muted, fontSize = 20.sp)
            }
        }
        // The link appears only when some live events are not already listed. With 5 live events
        // and 2 on top it reads "все события: 5".
        if (total > top.size) {
            Text("все события: $total", color = muted, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onAll).padding(vertical = 6.dp))
        }
    }
}
