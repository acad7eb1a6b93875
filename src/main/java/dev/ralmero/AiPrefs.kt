package dev.ralmero

import android.content.SharedPreferences
import java.util.UUID

object AiPrefs {
    const val ENABLED = "aiEnabled"
    const val MODE = "aiMode"          // "cloud" | "local"
    const val BASE = "aiBase"          // cloud: адрес прокси
    const val MODEL = "aiModel"        // cloud: модель
    const val TOKEN = "aiToken"        // cloud: токен пользователя
    const val LOCAL = "aiLocal"        // local: адрес локального сервера
    const val CONSENT = "aiConsent"

    const val DEFAULT_MODEL = "GigaChat-2"
    const val DEFAULT_BASE = ""

    fun enabled(p: SharedPreferences) = p.getBoolean(ENABLED, false)
    fun mode(p: SharedPreferences) = p.getString(MODE, "cloud") ?: "cloud"
    fun base(p: SharedPreferences) =
        (p.getString(BASE, DEFAULT_BASE) ?: "").trim().trimEnd(*charArrayOf()).ifBlank { DEFAULT_BASE }
    fun model(p: SharedPreferences) =
        (p.getString(MODEL, "") ?: "").trim().ifBlank { DEFAULT_MODEL }
    fun local(p: SharedPreferences) = (p.getString(LOCAL, "") ?: "").trimEnd(*charArrayOf())

    // Токен создаётся при первом обращении и сохраняется в настройках
    fun token(p: SharedPreferences): String {
        val t = (p.getString(TOKEN, "") ?: "").trim()
        if (t.isNotBlank()) return t
        val id = UUID.randomUUID().toString()
        p.edit().putString(TOKEN, id).apply()
        return id
    }

    // Уборка старых настроек облачного режима: сносим адрес, токен и модель
    fun migrateFromGroq(p: SharedPreferences) {
        val b = p.getString(BASE, DEFAULT_BASE) ?: ""
        val t = (p.getString(TOKEN, "") ?: "").trim()
        if ("" in b || t.startsWith("")) {
            p.edit().remove(BASE).remove(TOKEN).remove(MODEL).apply()
        }
    }

    // Готово к запросу: включено, согласие дано, и для выбранного режима заполнен адрес
    fun ready(p: SharedPreferences): Boolean {
        if (!enabled(p) || !p.getBoolean(CONSENT, false)) return false
        return if (mode(p) == "local") local(p).isNotBlank()
        else base(p).isNotBlank() && token(p).isNotBlank()
    }
}
