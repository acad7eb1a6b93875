package dev.ralmero

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Список всех длительных событий; закрытые помечаются галочкой.
@Composable
fun EventsScreen(ctx: Context, onBack: () -> Unit, onOpen: (String) -> Unit, onNew: () -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition. The list below is still read directly during composition.
    LaunchedEffect(Unit) { EventRepo.ensure(ctx) }
    val today = LocalDate.now()
    val all = EventRepo.all(today)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()) {
        EvHead("События", onBack, { onNew() })
        if (all.isEmpty()) {
            Text(
                "Событий пока нет.\nКрасный «+» — то, что длится днями: переезд, ремонт, курс, поездка.",
                modifier = Modifier.padding(16.dp), color = muted, fontSize = 14.sp
            )
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)
            ) {
                all.forEach { e ->
                    val closed = e.closedAt != 0L
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp)
                            .background(if (closed) card else levelFill(e.level), RoundedCornerShape(10.dp))
                            .border(1.5.dp, if (closed) Color.Transparent else fg, RoundedCornerShape(10.dp))
                            .clickable { onOpen(e.id) }.padding(14.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (closed) { Text("✓", color = ok, fontSize = 26.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(10.dp)) }
                            // The weight lets the title take the width left over after the
                            // optional checkmark.
                            Text(e.title, Modifier.weight(1f), color = fg, fontSize = 17.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // The notes lookup runs for every event on every composition.
                        Text(
                            "${dayShort(e.fromDay())}–${dayShort(e.toDay())} · ${e.days()} дн. · записей ${EventRepo.notesOf(e.id).size}",
                            color = muted, fontSize = 13.sp
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
