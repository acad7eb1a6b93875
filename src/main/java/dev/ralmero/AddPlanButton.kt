/*
 * Renders a clickable line of text as the content of a lazy-list item. A tap sets both shared
 * flags, addPlan and adding, to true, and a 6 dp spacer follows the text.
 */
package dev.ralmero

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AddPlanButton(
    private val addPlan: MutableState<Boolean>,
    private val adding: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Clickable is applied before padding, so the 8 dp vertical padding lies inside the tap
        // area.
        Text("+ запланировать", color = accentA, fontSize = 13.sp, modifier = Modifier.clickable { addPlan.value = true; adding.value = true }.padding(vertical = 8.dp))
        Spacer(Modifier.height(6.dp))
    }
}
