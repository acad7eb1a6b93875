/*
 * Indexed lazy-list item content that takes the Spend at index i from soon, where i must be within
 * its bounds. It renders that Spend with PlanRow, and the callback passes it with ctx to
 * MoneyRepo.confirmPlan.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

class SoonPlanItem(
    private val soon: List<Spend>,
    private val today: LocalDate,
    private val ctx: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val s = soon[i]
        PlanRow(s, today) { MoneyRepo.confirmPlan(ctx, s) }
    }
}
