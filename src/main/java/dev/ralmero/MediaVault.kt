package dev.ralmero

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.File

// Зашифрованное медиа: файлы в filesDir/media/*.enc (шифр через Vault).
// Просмотр — через расшифровку во временный каталог в cacheDir.
object MediaVault {
    private fun dir(ctx: Context) = File(ctx.filesDir, "media").also { it.mkdirs() }
    fun capDir(ctx: Context) = File(ctx.cacheDir, "cap").also { it.mkdirs() }
    fun viewDir(ctx: Context) = File(ctx.cacheDir, "view").also { it.mkdirs() } // расшифровка для просмотра

    /**
     * Only files directly inside filesDir/media count as encrypted. Paths in subfolders or
     * anywhere else are treated as plain.
     */
    fun isEncrypted(ctx: Context, path: String) =
        File(path).parentFile?.absolutePath == dir(ctx).absolutePath

    private fun uid() = System.currentTimeMillis().toString() + "_" + System.nanoTime()

    // Зашифровать открытый файл в filesDir/media и удалить открытый; при ошибке он остаётся.
    fun importPlain(ctx: Context, plain: File): String? {
        val enc = File(dir(ctx), "m_" + uid() + ".enc")
        return try {
            plain.inputStream().use { input -> enc.outputStream().use { out -> Vault.encryptStream(input, out) } }
            plain.delete()
            enc.absolutePath
        } catch (_: Exception) {
            // A failed import returns null and keeps the plain file; only the partial copy goes.
            runCatching { enc.delete() }
            null
        }
    }

    // Расшифровать медиа во временный файл для просмотра (кэш). Возвращает его.
    fun decryptToCache(ctx: Context, m: Media): File? {
        // Any type other than vid or aud is opened as jpg.
        val ext = when (m.type) { "vid" -> "mp4"; "aud" -> "m4a"; else -> "jpg" }
        val out = File(viewDir(ctx), File(m.path).nameWithoutExtension + "." + ext)
        // An existing cache file is reused without decrypting again. Its name comes from the .enc
        // file, so one medium maps to one cache file.
        if (!out.exists()) {
            try {
                File(m.path).inputStream().use { input -> out.outputStream().use { output -> Vault.decryptStream(input, output) } }
            } catch (_: Exception) {
                // не оставлять недописанный файл, иначе он будет отдан из кэша
                out.delete()
                return null
            }
        }
        return out
    }

    // Расшифровать в память.
    fun decryptToBytes(path: String): ByteArray? = try {
        val bos = ByteArrayOutputStream()
        File(path).inputStream().use { Vault.decryptStream(it, bos) }
        bos.toByteArray()
    } catch (_: Exception) { null }

    // Миграция: зашифровать уже добавленные открытые вложения. true — если что-то переехало.
    fun migrate(ctx: Context, list: MutableList<Entry>): Boolean {
        var changed = false
        list.indices.forEach { i ->
            val e = list[i]
            var touched = false
            val nm = e.media.map { m ->
                val f = File(m.path)
                if (f.exists() && !isEncrypted(ctx, m.path)) {
                    val enc = importPlain(ctx, f)
                    if (enc != null) { touched = true; Media(enc, m.type) } else m
                } else m
            }
            // An entry is replaced only if at least one attachment moved. Attachments whose import
            // failed keep their old path.
            if (touched) { list[i] = e.copy(media = nm); changed = true }
        }
        return changed
    }
}
