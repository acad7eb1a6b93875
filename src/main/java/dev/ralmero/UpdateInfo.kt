/*
 * Holds an update's version, download URL, notes, size and SHA-256 checksum.
 */
package dev.ralmero

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val sizeBytes: Long,
    val sha256: String
)
