// The start of the app on this machine, in place of a phone: runs MainActivity under Robolectric
// with the stand-ins (AndroidKeyStoreStub, SiteStub, AiStub), prints the texts on its first screen
// and saves a screenshot to target/start.png. Not a test: its name keeps `mvn test` from running it;
// run it with `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
package dev.ralmero.stubs

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.ralmero.AiPrefs
import dev.ralmero.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStub.install()
        SiteStub.start()
        val ai = AiStub.start()
        // The AI connection screen shows these addresses; the assistant stays off until switched on.
        val p = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ralmero", Context.MODE_PRIVATE)
        p.edit().putString(AiPrefs.BASE, ai).putString(AiPrefs.LOCAL, ai).apply()
        println("Сайт: ${System.getProperty("ralmero.site")}, ИИ: $ai")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("— экран —")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            val png = File("target/start.png").apply { parentFile.mkdirs() }
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Снимок: ${png.absolutePath}")
        }
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
}
