/*
 * Helpers shared by the Robolectric tests: freshApp makes the repositories read their files again
 * on next use, and show hosts a composable in a bare activity.
 */
package dev.ralmero

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import dev.ralmero.stubs.AndroidKeyStoreStub

/** Свежее приложение для теста: ключница-заглушка и репозитории, которые перечитают файлы. */
fun freshApp(): Context {
    // Installed on every call, so each test has the stub keystore in place.
    AndroidKeyStoreStub.install()
    for (repo in listOf(AsstRepo, EventRepo, MoneyRepo)) {
        // Clears each repository's private loaded flag by reflection, so the field has to keep
        // exactly this name.
        repo.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(repo, false)
    }
    return ApplicationProvider.getApplicationContext()
}

/** Показывает [ui] в голой активности; как в MainActivity, диалогу дают саму активность. */
fun show(ui: @Composable (ComponentActivity) -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { a -> a.setContent { ui(a) } }
