/*
 * One step holding a key, two texts, its PermState, a critical flag and a nullable fix callback.
 */
package dev.ralmero

data class PermStep(
    val key: String,
    val title: String,
    val why: String,
    val state: PermState,
    val critical: Boolean,
    val fix: (() -> Unit)?,
)
