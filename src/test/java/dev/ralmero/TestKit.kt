package dev.ralmero

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.ralmero.stubs.AndroidKeyStoreStub

/** Свежее приложение для теста: ключница-заглушка и репозитории, которые перечитают файлы. */
fun freshApp(): Context {
    AndroidKeyStoreStub.install()
    for (repo in listOf(AsstRepo, EventRepo, MoneyRepo)) {
        repo.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(repo, false)
    }
    return ApplicationProvider.getApplicationContext()
}
