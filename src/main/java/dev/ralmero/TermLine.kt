package dev.ralmero

/**
 * at defaults to the wall-clock time when the line is constructed.
 */
data class TermLine(
    val mine: Boolean,
    val text: String,
    /** Id плана для отмены. */
    val undoPlanId: String? = null,
    /** Id дела для отмены. */
    val undoTaskId: String? = null,
    /** Экран, который открыть после реплики. */
    val openScreen: String? = null,
    val at: Long = System.currentTimeMillis(),
    /** Временная реплика. */
    val temp: Boolean = false
)
