package dev.ralmero

/** Одно событие расписания дня. */
data class PlanEvent(val title: String, val start: String, val end: String?)
