/*
 * Immutable snapshot of money records in lists, plus aiText and its aiAt timestamp.
 */
package dev.ralmero

/**
 * Every field has a default, so MoneyData() is an empty state.
 */
data class MoneyData(
    val spends: List<Spend> = emptyList(),
    val jars: List<Jar> = emptyList(),
    val jarOps: List<JarOp> = emptyList(),
    val loans: List<Loan> = emptyList(),
    val aiText: String = "",
    val aiAt: Long = 0L
)
