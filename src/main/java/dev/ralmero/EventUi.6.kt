package dev.ralmero

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** A compact clickable chip. */
@Composable
private fun EvChip(label: String, onClick: () -> Unit) {
    Text(label, Modifier.background(card, RoundedCornerShape(8.dp))
        .border(1.dp, rule, RoundedCornerShape(8.dp)).clickable { onClick() }
        .padding(horizontal = 12.dp, vertical = 10.dp), color = fg, fontSize = 14.sp)
}

/** A bordered category box, tinted by its level — tap to choose. */
@Composable
private fun Box3(level: String, name: String, active: Boolean, onClick: () -> Unit) {
    val fg2 = if (active) fg else muted
    // The active fill is the level colour blended 62% toward the card colour.
    Text(name, Modifier.background(if (active) lerp(levelColor(level), card, 0.62f) else levelFill(level), RoundedCornerShape(8.dp))
        .border(1.dp, if (active) fg else rule, RoundedCornerShape(8.dp))
        .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 10.dp),
        color = fg2, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
}

/** Day and month, plus a two-digit year when it is not the current year. */
fun dayShort(d: LocalDate): String {
    // Uses the system default time zone, so the same date may gain or lose its year suffix
    // depending on the device clock.
    val today = LocalDate.now()
    // The year is printed modulo 100 and zero-padded, so 2007 becomes "07".
    return if (d.year == today.year) "%02d.%02d".format(d.dayOfMonth, d.monthValue)
    else "%02d.%02d.%02d".format(d.dayOfMonth, d.monthValue, d.year % 100)
}

/** Plain-text digest of an event and up to 40 of its notes. */
private fun eventDigest(e: BigEvent, notes: List<EventNote>, today: LocalDate): String {
    val sb = StringBuilder()
    sb.appendLine("Событие: ${e.title}")
    sb.appendLine("Период: ${dayShort(e.fromDay())}–${dayShort(e.toDay())}, всего ${e.days()} дн.")
    // Left out when today falls outside the event's days.
    e.dayIndex(today)?.let { sb.appendLine("Сегодня: день $it из ${e.days()}") }
    if (!e.goal.isNullOrBlank()) sb.appendLine("Зачем: ${e.goal}")
    sb.appendLine("Записи (свежие сверху):")
    // Takes the first 40 in the order given and does not sort, so the "newest first" heading holds
    // only if the caller passes notes newest first.
    for (n in notes.take(40)) {
        // Notes dated outside the event get no day index, only their date.
        val idx = e.dayIndex(n.day())?.let { "день $it, " } ?: ""
        sb.appendLine("- $idx${dayShort(n.day())}: ${n.text}")
    }
    return sb.toString()
}
