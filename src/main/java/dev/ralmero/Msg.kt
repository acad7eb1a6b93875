/*
 * Pairs a role string with its text as an immutable value compared by content.
 */
package dev.ralmero

data class Msg(val role: String, val text: String)
