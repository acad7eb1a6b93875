package dev.ralmero

/**
 * Адреса сайта приложения: скачивание, файл версии, обратная связь, оплата.
 */
object CloudCfg {
    /** Основной адрес сайта; JVM-свойство `ralmero.site` подменяет его (тесты, стенд). */
    val BASE: String = System.getProperty("ralmero.site") ?: "https://ralmero-site.example"

    // Файл с описанием последней версии для авто-обновления.
    val VERSION_JSON = "$BASE/download/ralmero/version.json"
    /**
     * This holds the same address as DL_PAGE.
     */
    val DL = "$BASE/download/ralmero/"

    /** Страница скачивания. */
    val DL_PAGE = "$BASE/download/ralmero/"

    // Форма обратной связи сайта.
    val FEEDBACK = "$BASE/ralmero/feedback"

    /** Страница оплаты; пустая строка — не задана. */
    const val PAY_URL = ""
}
