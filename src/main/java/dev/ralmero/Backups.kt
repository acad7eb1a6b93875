package dev.ralmero

import android.content.Context
import java.io.File

/**
 * Бэкапы = копии файла ralmero.dat в filesDir/backups.
 */
object Backups {
    private const val STORE = "ralmero.dat"

    private fun dir(ctx: Context) = File(ctx.filesDir, "backups").apply { mkdirs() }

    /** Существующие бэкапы, новые сверху. */
    fun list(ctx: Context): List<Backup> =
        dir(ctx).listFiles { f -> f.name.startsWith("bak_") && f.name.endsWith(".dat") }
            ?.map { f ->
                // имя: bak_<millis>_<m|a>.dat — время берём из имени, иначе из mtime
                val core = f.name.removePrefix("bak_").removeSuffix(".dat").split("_")
                // Example: "bak_1234_a.dat" gives createdAt 1234 and auto true. If the name part
                // does not parse, the file's mtime is used.
                val ts = core.getOrNull(0)?.toLongOrNull() ?: f.lastModified()
                // Any marker other than "a" counts as manual.
                val auto = core.getOrNull(1) == "a"
                Backup(f, ts, auto)
            }?.sortedByDescending { it.createdAt } ?: emptyList()

    /** Создаёт копию текущего ralmero.dat. null, если основного файла нет или копирование не удалось. */
    fun create(ctx: Context, auto: Boolean): Backup? {
        val store = File(ctx.filesDir, STORE)
        if (!store.exists()) return null
        val ts = System.currentTimeMillis()
        // Two backups of the same kind in the same millisecond share a name, and the later one
        // overwrites the earlier.
        val f = File(dir(ctx), "bak_${ts}_${if (auto) "a" else "m"}.dat")
        return try {
            store.copyTo(f, overwrite = true)
            Backup(f, ts, auto)
        } catch (e: Exception) {
            null
        }
    }

    fun delete(b: Backup) = runCatching { b.file.delete() }.getOrDefault(false)

    /** Кладёт бэкап поверх основного хранилища. */
    fun restore(ctx: Context, b: Backup): Boolean = try {
        // Only ralmero.dat is replaced; assistant.dat is not part of a backup.
        b.file.copyTo(File(ctx.filesDir, STORE), overwrite = true)
        true
    } catch (e: Exception) {
        false
    }
}
