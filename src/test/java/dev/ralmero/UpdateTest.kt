/*
 * Robolectric and Compose tests of the update flow against SiteStub. They cover the dialog for a
 * newer version, and downloading to the cache, then installing through the unknown-sources
 * permission. They also cover the daily background check with its notification and «Позже» action,
 * version comparison, refusal on a checksum mismatch, and the offline case. Every test starts
 * SiteStub and freshApp, and the site-down test restarts the stub in finally so that later tests
 * find it running.
 */
package dev.ralmero

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ralmero.stubs.SiteStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var ctx: Context
    /**
     * A 300 000-byte fake file with a repeating byte pattern, which the dialog shows as 0.3 МБ.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    @Before fun setUp() { ctx = freshApp(); SiteStub.start() }

    /**
     * Waits up to 5 seconds for the text to appear anywhere, matching substrings.
     */
    private fun see(text: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun dialogShowsNewerVersion() {
        // Version 2 is expected to show as 1.2 and the installed one as 1.0; an empty sha brings
        // up the note about a missing checksum.
        SiteStub.publish(2, apk, notes = "Починен повтор", sha = "")
        show { UpdateDialog(it) {} }
        see("Новая версия: 1.2")
        compose.onNodeWithText("Установлено: 1.0").assertExists()
        compose.onNodeWithText("Размер: 0.3 МБ").assertExists()
        compose.onNodeWithText("Починен повтор").assertExists()
        compose.onNodeWithText("нет контрольной суммы", substring = true).assertExists()
    }

    @Test fun downloadThenInstall() {
        SiteStub.publish(2, apk)
        show { UpdateDialog(it) {} }
        see("Обновить"); compose.onNodeWithText("Обновить").performClick()
        see("Разрешить установку")
        // The file lands in cache/updates and is named by its version number.
        assertArrayEquals(apk, File(ctx.cacheDir, "updates/ralmero-2.apk").readBytes())
        val app = shadowOf(ctx as Application)
        // The first press, made without permission, opens the unknown-sources settings; once
        // permission is granted, the second press opens the file through a content URI.
        compose.onNodeWithText("Разрешить установку").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Разрешить установку").performClick()
        val i = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://dev.ralmero.files/updates/ralmero-2.apk", i.data.toString())
    }

    @Test fun backgroundCheckNotifiesAndLaterPostpones() {
        SiteStub.publish(2, apk)
        // Boot schedules the repeating check once a day.
        AsstBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        fun check() = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == UpdateWatch.ACT_CHECK }
        val first = check()
        assertEquals(AlarmManager.INTERVAL_DAY, first.intervalMs)
        // Delivering the alarm's intent starts the check, and the notification appears later, so
        // the loop polls for it for up to 5 seconds.
        AsstAlarmReceiver().onReceive(ctx, shadowOf(first.operation).savedIntent)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 5000
        while (nm.getNotification(Alarms.ID_UPDATE) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        val n = nm.getNotification(Alarms.ID_UPDATE)
        assertTrue(shadowOf(n.contentIntent).savedIntent.hasExtra(EX_OPEN_UPDATE))
        assertEquals("Позже", n.actions.single().title)
        // «Позже» removes the notification and moves the check to at least two days past the first
        // one.
        AsstAlarmReceiver().onReceive(ctx, shadowOf(n.actions[0].actionIntent).savedIntent)
        assertNull(nm.getNotification(Alarms.ID_UPDATE))
        assertTrue(check().triggerAtMs >= first.triggerAtMs + 2 * AlarmManager.INTERVAL_DAY)
        val later = check().triggerAtMs
        // Rescheduling keeps the postponed time.
        UpdateWatch.schedule(ctx)   // новый запуск приложения «Позже» не отменяет
        assertEquals(later, check().triggerAtMs)
    }

    @Test fun onlyNewerVersionCounts() = runBlocking {
        SiteStub.publish(2, apk)
        // check(1) finds version 2 with the file's size; check(2) gives null without an error,
        // since nothing newer exists.
        val u = Updater.check(1)!!
        assertEquals(apk.size.toLong(), u.sizeBytes)
        assertNull(Updater.check(2)); assertNull(Updater.lastError)
    }

    @Test fun shaMismatchRefusesFile() = runBlocking {
        SiteStub.publish(2, apk)
        val pct = mutableListOf<Int>()
        // The progress callback must end at 100.
        val good = Updater.download(ctx, Updater.check(1)!!) { pct += it }
        assertArrayEquals(apk, good!!.readBytes()); assertEquals(100, pct.last())
        // A wrong 64-digit checksum makes download return null, set the error and delete the file.
        SiteStub.publish(2, apk, sha = "0".repeat(64))
        assertNull(Updater.download(ctx, Updater.check(1)!!) {})
        assertTrue(Updater.lastError!!.contains("контрольная сумма"))
        assertFalse(File(ctx.cacheDir, "updates/ralmero-2.apk").exists())
    }

    @Test fun siteDownShowsFailureAndDownloadPage() {
        SiteStub.stop()
        try {
            show { UpdateDialog(it) {} }
            see("Нет связи с сервером")
            compose.onNodeWithText("Открыть страницу загрузки в браузере").performClick()
            // With the site down, the button opens the download page in the browser, and sending
            // feedback fails with the same message.
            assertEquals(CloudCfg.DL_PAGE, shadowOf(ctx as Application).nextStartedActivity.dataString)
            assertEquals(SendResult.Failed, runBlocking { Feedback.send(ctx, "Проблема", "x", "") })
            assertEquals("Нет связи с сервером", Feedback.lastError)
        } finally { SiteStub.start() }
    }
}
