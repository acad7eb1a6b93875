package dev.ralmero

/**
 * Адреса сайта приложения: скачивание, файл версии, обратная связь, оплата.
 */
object CloudCfg {
    /** Основной адрес сайта. */
    const val BASE = "https://ralmero-site.example"

    // Файл с описанием последней версии для авто-обновления.
    const val VERSION_JSON = "$BASE/download/ralmero/version.json"
    /**
     * This holds the same address as DL_PAGE.
     */
    const val DL = "$BASE/download/ralmero/"

    /** Страница скачивания. */
    const val DL_PAGE = "$BASE/download/ralmero/"

    // Форма обратной связи сайта.
    const val FEEDBACK = "$BASE/ralmero/feedback"

    /** Страница оплаты; пустая строка — не задана. */
    const val PAY_URL = ""
}
