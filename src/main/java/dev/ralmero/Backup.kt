package dev.ralmero

import java.io.File

/** Резервная копия = снимок ralmero.dat + время создания + признак автокопии. */
data class Backup(val file: File, val createdAt: Long, val auto: Boolean)
