/*
 * Renders one lazy-list entry per category group. It shows a header row with the category's sum
 * and its percentage share of the total, and below it, only when that category is the open one in
 * the shared openCat state, that category's spends newest first. Clicking a spend puts it into the
 * shared editing state.
 */
package dev.ralmero

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class SpendCategoryItems(
    private val groups: List<Pair<String, Long>>,
    private val total: Long,
    private val items: List<Spend>,
    private val openCat: MutableState<String>,
    private val today: LocalDate,
    private val editing: MutableState<Spend?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val (cat, sum) = groups[i]
        // Integer division truncates the percentage, so a sum of 2500 against a total of 10000
        // gives 25, and 333 of 1000 gives 33. A zero or negative total gives 0 instead of dividing
        // by zero.
        val share = if (total > 0) (100 * sum / total).toInt() else 0
        val expanded = openCat.value == cat
        CatRow(
            cat, sum, share, expanded,
            onToggle = {
                // Tapping the open category collapses it again
                openCat.value = if (openCat.value == cat) "" else cat
            }
        )
        if (openCat.value == cat) {
            items.filter { it.cat == cat }.sortedByDescending { it.at }.forEach { s ->
                SpendRow(s, today, onClick = { editing.value = s })
            }
        }
    }
}
