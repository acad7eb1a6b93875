/*
 * Three states that a PermStep carries: OK, BAD or UNKNOWN.
 */
package dev.ralmero

enum class PermState { OK, BAD, UNKNOWN }
