/*
 * Orders Spend values by at, largest first, by swapping the arguments to compareValues.
 */
package dev.ralmero

import kotlin.comparisons.compareValues

class SpendsByAtDescending : Comparator<Spend> {
    override fun compare(a: Spend, b: Spend): Int = compareValues(b.at, a.at)
}
