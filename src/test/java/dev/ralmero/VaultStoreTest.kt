/*
 * Checks that repository files are encrypted on disk and read back after a reload, and that a
 * damaged file reads as empty and is set aside as .bad instead of being overwritten.
 */
package dev.ralmero

import android.content.Context
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultStoreTest {
    private lateinit var ctx: Context

    @Before fun setUp() { ctx = freshApp() }

    /**
     * ISO-8859-1 maps each byte to one char, so this searches raw bytes.
     */
    private fun File.contains(s: String) = String(readBytes(), Charsets.ISO_8859_1)
        .contains(String(s.toByteArray(), Charsets.ISO_8859_1))

    /**
     * Changes one byte in the middle and returns the damaged bytes for later comparison.
     */
    private fun File.damage() = readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte(); writeBytes(it) }

    @Test fun storeEncryptsReadsBackAndDamagedReadsEmpty() {
        AsstRepo.addTask(ctx, "позвонить в банк 4242", null, important = true)
        val f = File(ctx.filesDir, "assistant.dat")
        // The digits of the title must not appear in the file as plain bytes.
        assertFalse(f.contains("4242"))
        freshApp(); AsstRepo.ensure(ctx)
        assertEquals(listOf("позвонить в банк 4242"), AsstRepo.tasks.map { it.title })

        val b = f.damage()
        freshApp(); AsstRepo.ensure(ctx)
        assertEquals(0, AsstRepo.tasks.size)
        // Повреждённый файл откладывается, следующая запись его не затирает.
        AsstRepo.addTask(ctx, "новое", null, important = false)
        // The next save keeps the damaged bytes unchanged under .bad.
        assertArrayEquals(b, File(ctx.filesDir, "assistant.dat.bad").readBytes())

        MoneyRepo.addSpend(ctx, 500_00, "food", System.currentTimeMillis())
        val m = File(ctx.filesDir, "money.dat").damage()
        freshApp(); MoneyRepo.ensure(ctx)
        assertEquals(0, MoneyRepo.spends.size)
        MoneyRepo.addSpend(ctx, 100_00, "food", System.currentTimeMillis())
        assertArrayEquals(m, File(ctx.filesDir, "money.dat.bad").readBytes())
    }
}
