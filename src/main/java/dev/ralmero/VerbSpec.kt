package dev.ralmero

/** Спецификация одной команды. */
data class VerbSpec(
    val id: String,
    val title: String,
    val sample: String,
    val words: List<String>,
    val screen: String,
)
