/*
 * Immutable record of text and media tied to a day string; as a data class, it compares by value
 * and supports copy().
 */
package dev.ralmero

data class Entry(
    val createdAt: Long,
    val day: String,
    val text: String,
    val media: List<Media>,
    val appended: Boolean,
    val deletedAt: Long = 0L,
)
