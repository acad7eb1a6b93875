package dev.ralmero

/** Результат планирования: события + то, что не уместилось. */
data class PlanResult(
    val events: List<PlanEvent> = emptyList(),
    val dropped: List<String> = emptyList(),
    // Текст ошибки, если планирование не удалось.
    val error: String? = null,
)
