/*
 * Pairs a message text with the mine flag marking its side.
 */
package dev.ralmero

data class Reply(val mine: Boolean, val text: String)
