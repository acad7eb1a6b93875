package dev.ralmero

/**
 * Name of the extra that asks to open the assistant.
 */
const val EX_OPEN_ASST = "openAsst"     // extra: открыть ассистента
