/*
 * Renders a clickable line of text as lazy-list item content that sets the shared addPlan and
 * adding flags to true on tap. Unlike AddPlanButton, it uses the muted colour and has no trailing
 * spacer.
 */
package dev.ralmero

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AddPlanExpenseButton(
    private val addPlan: MutableState<Boolean>,
    private val adding: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Padding comes after clickable, so the tap area includes the 8 dp vertical padding.
        Text("+ запланировать расход", color = muted, fontSize = 13.sp,
            modifier = Modifier.clickable { addPlan.value = true; adding.value = true }.padding(vertical = 8.dp))
    }
}
