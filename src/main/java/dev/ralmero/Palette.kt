/*
 * Defines the dark colour constants shared by every screen and the mapping from level names to
 * colours. levelFill blends a level colour toward bg with fraction 0.78, leaving about 22% of the
 * level colour, so fg text stays readable on it.
 */
package dev.ralmero

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Тёмная палитра всех экранов.
val bg = Color(0xFF121417)       // фон экрана
val fg = Color(0xFFECEFF3)       // основной текст
val muted = Color(0xFF9AA2AD)    // подписи, пояснения
val accent = Color(0xFF7DB6FF)   // ссылки и кнопки диалогов
val accentA = Color(0xFFFF7A4D)  // главное действие; текст на нём — bg
val card = Color(0xFF1E2227)     // карточки и диалоги
val rule = Color(0xFF373D46)     // рамки, выключенные кнопки
val field = Color(0xFF262B31)    // поля ввода
/**
 * Positive actions, such as the paid mark on planned spends.
 */
val ok = Color(0xFF5BCB8A)
/**
 * Errors, overdue days and missing permissions; also the theme's error colour.
 */
val warn = Color(0xFFF0607A)

/** Цвет уровня: 🔔 alarm, 🔴 red, 🟡 yellow, 🟢 green; незнакомый — жёлтый. */
fun levelColor(level: String): Color = when (level) {
    "alarm" -> Color(0xFFB58CFF)
    "red" -> Color(0xFFFF5252)
    "green" -> Color(0xFF4CCB7A)
    else -> Color(0xFFFFC83D)
}

/** Тёмная заливка уровня, на ней читается fg. */
fun levelFill(level: String): Color = lerp(levelColor(level), bg, 0.78f)
