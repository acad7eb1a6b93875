package dev.ralmero

import java.time.LocalDate

/** Задачи одного дня для ленты дней. */
private class DayGroup(
    val day: LocalDate?,           // день группы, либо null
    val tasks: List<Task>,
    val overdue: Int,              // сколько из них просрочено
)
