/*
 * Plain value holder describing one selectable AI model and whether it is available.
 */
package dev.ralmero

data class AiModel(val id: String, val title: String, val subtitle: String, val available: Boolean)
