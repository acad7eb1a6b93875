package dev.ralmero

/** Вложение записи: путь к файлу и тип — "img", "vid" или "aud". */
data class Media(val path: String, val type: String)
