/*
 * Exercises the diary persistence layer against the context that freshApp returns. Store reads a
 * legacy plain ralmero.json once, writes it back encrypted as ralmero.dat and removes the
 * original, and it moves an undecryptable data file aside instead of overwriting it.
 * MediaVault.migrate replaces attachment paths in the entry list with encrypted copies, and
 * decryptToCache turns such a copy back into a viewable file. Backups snapshots the saved diary,
 * lists the snapshots newest first, restores one over the current data and deletes it.
 */
package dev.ralmero

import android.content.Context
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Дневник: ralmero.dat, вложения в MediaVault и резервные копии. */
@RunWith(RobolectricTestRunner::class)
class DiaryStoreTest {
    private lateinit var ctx: Context

    @Before fun setUp() { ctx = freshApp() }

    /**
     * The day string puts n in as a single digit, so only n from 1 to 9 gives a well-formed day.
     * An even n sets the fifth argument to true: entry(2) has it true and entry(1) has it false.
     */
    private fun entry(n: Long, vararg m: Media) = Entry(n, "2024-01-0$n", "запись $n", m.toList(), n % 2 == 0L)

    @Test fun oldPlainFileMovesIntoEncryptedStoreOnce() {
        val old = File(ctx.filesDir, "ralmero.json")
        // The legacy format marks video with a boolean and gives photos no type at all, and the
        // expected list shows them mapped to "vid" and "img".
        old.writeText("""[{"createdAt":5,"day":"2024-01-01","text":"старое 777","appended":true,
            "media":[{"path":"/m/v.mp4","video":true},{"path":"/m/p.jpg"}]}]""")
        val want = listOf(Entry(5, "2024-01-01", "старое 777", listOf(Media("/m/v.mp4", "vid"), Media("/m/p.jpg", "img")), true))
        assertEquals(want, Store.load(ctx))
        assertFalse(old.exists())
        val dat = File(ctx.filesDir, "ralmero.dat")
        // Reading the file as ISO-8859-1 maps every byte to one char, so "777" stored in the clear
        // anywhere in the file would be found.
        assertFalse(String(dat.readBytes(), Charsets.ISO_8859_1).contains("777"))
        // The JSON file is gone by now, so this second load reads ralmero.dat alone and must give
        // the same entries.
        assertEquals(want, Store.load(ctx))

        // The added entry has empty text, an audio attachment and a nonzero deletedAt, so the
        // round trip checks that each of these fields is kept.
        val more = want + Entry(6, "2024-01-02", "", listOf(Media("/m/a.m4a", "aud")), false, deletedAt = 9)
        Store.save(ctx, more)
        assertEquals(more, Store.load(ctx))

        // Нерасшифровываемый файл откладывается, а не затирается следующей записью.
        val bad = dat.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        dat.writeBytes(bad)
        // A file that fails to decrypt loads as an empty list, and the load does not throw.
        assertEquals(emptyList<Entry>(), Store.load(ctx))
        Store.save(ctx, want)
        // The save wrote new data, but the corrupted bytes are still intact in ralmero.dat.bad.
        assertArrayEquals(bad, File(ctx.filesDir, "ralmero.dat.bad").readBytes())
    }

    @Test fun migrateEncryptsPlainAttachmentsAndCacheOpensThem() {
        // The byte-exact comparison after decryption checks 70,000 patterned bytes, so a
        // truncation or a shifted offset would show.
        val bytes = ByteArray(70_000) { (it * 7).toByte() }
        val plain = File(MediaVault.capDir(ctx), "clip.mp4").apply { writeBytes(bytes) }
        val list = mutableListOf(entry(1, Media(plain.path, "vid"), Media("/нет/такого.jpg", "img")), entry(2))
        val media = File(ctx.filesDir, "media").apply { writeText("") }   // хранилище не пишется
        // While a plain file named media sits where the vault directory goes, migrate reports
        // false and the plaintext attachment stays unchanged.
        assertFalse(MediaVault.migrate(ctx, list))
        assertArrayEquals(bytes, plain.readBytes())
        media.delete()
        // Once the blocking file is gone, migrate returns true because it changed at least one
        // path in the list.
        assertTrue(MediaVault.migrate(ctx, list))
        val m = list[0].media[0]
        assertTrue(MediaVault.isEncrypted(ctx, m.path))
        assertFalse(plain.exists())
        assertEquals(listOf("vid", "img"), list[0].media.map { it.type })
        // An attachment whose file does not exist keeps its original path, and the entry without
        // media comes through equal.
        assertEquals("/нет/такого.jpg", list[0].media[1].path)
        assertEquals(entry(2), list[1])
        // A second run finds nothing left to encrypt, so it returns false.
        assertFalse(MediaVault.migrate(ctx, list))

        val seen = MediaVault.decryptToCache(ctx, m)!!
        // For a "vid" attachment cut from clip.mp4, the test expects the cached copy to have the
        // mp4 extension.
        assertEquals("mp4", seen.extension)
        assertArrayEquals(bytes, seen.readBytes())

        // These 40 bytes are not a valid encrypted file, so decryptToCache must return null and
        // leave no partial m_bad.m4a in the view directory.
        val bad = File(File(ctx.filesDir, "media"), "m_bad.enc").apply { writeBytes(ByteArray(40)) }
        assertNull(MediaVault.decryptToCache(ctx, Media(bad.path, "aud")))
        assertFalse(File(MediaVault.viewDir(ctx), "m_bad.m4a").exists())
    }

    @Test fun backupsCreateListRestoreDelete() {
        // Nothing has been saved yet, so there is nothing to back up and create returns null.
        assertNull(Backups.create(ctx, false))
        Store.save(ctx, listOf(entry(1)))
        val a = Backups.create(ctx, true)!!
        // The pause gives the second backup a later time, so list orders m before a, newest first.
        Thread.sleep(5)
        val m = Backups.create(ctx, false)!!
        assertEquals(listOf(m, a), Backups.list(ctx))
        assertEquals(listOf(false, true), Backups.list(ctx).map { it.auto })

        Store.save(ctx, listOf(entry(1), entry(2)))
        // Restoring the first backup overwrites the two-entry diary with the single entry that
        // existed when it was made.
        assertTrue(Backups.restore(ctx, a))
        assertEquals(listOf(entry(1)), Store.load(ctx))
        assertTrue(Backups.delete(a))
        assertEquals(listOf(m), Backups.list(ctx))
    }
}
