package dev.ralmero

/** Корень данных ассистента. */
data class AsstData(
    val tasks: List<Task> = emptyList(),
    val routines: List<Routine> = emptyList(),
    val groups: List<Group> = emptyList(),
    val courses: List<Course> = emptyList(),
    val settings: AsstSettings = AsstSettings(),
    val alarmSeq: Int = Alarms.FIRST_ID,      // следующий requestCode
)
