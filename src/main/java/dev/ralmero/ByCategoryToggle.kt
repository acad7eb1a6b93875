/*
 * Draws a two-option toggle as a lazy-list item, backed by the single shared byCat flag. The first
 * label sets it to true (by category) and the second sets it to false (by day). Each recomposition
 * rereads byCat, so the active option shows bold in fg and the other shows normal weight in muted.
 */
package dev.ralmero

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ByCategoryToggle(private val byCat: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp)) {
            // Tapping the option that is already selected writes the same value again, so byCat
            // keeps its value.
            Text("по категориям", color = if (byCat.value) fg else muted, fontSize = 13.sp,
                fontWeight = if (byCat.value) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { byCat.value = true }.padding(end = 16.dp, top = 4.dp, bottom = 4.dp))
            Text("по дням", color = if (!byCat.value) fg else muted, fontSize = 13.sp,
                fontWeight = if (!byCat.value) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { byCat.value = false }.padding(top = 4.dp, bottom = 4.dp))
        }
    }
}
