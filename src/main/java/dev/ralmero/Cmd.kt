package dev.ralmero

/** Команды глобального голосового слоя. */
sealed class Cmd {
    /** Открыть экран. */
    data class Open(val screen: String) : Cmd()

    /** Добавить задачу сразу. */
    data class AddTask(
        val title: String,          // заголовок задачи
        val at: Long?,              // дата-время (мс), null — без даты
        val until: Long?,           // срок (мс), null — без срока
        val level: String,          // уровень задачи
        val repeat: Repeat? = null, // правило повторения
    ) : Cmd()

    /** Удалить последнюю запись. */
    object DeleteLast : Cmd()

    /** Правка последней записи. */
    data class EditLast(
        val at: Long?,          // новое время, мс (null — время не трогать)
        val level: String?,     // новый уровень, либо null
        val title: String?,     // замена заголовка, либо null
        val keepTimeOfDay: Boolean = false, // при смене даты сохранить время суток
    ) : Cmd()

    /** Положить текст в Дневник. */
    data class Diary(val text: String) : Cmd()

    /** Составить план по тексту. */
    data class MakePlan(val text: String) : Cmd()

    /** Не разобрал — показать подсказки команд. */
    data class Unknown(val raw: String, val hint: String, val screen: String) : Cmd()
}
