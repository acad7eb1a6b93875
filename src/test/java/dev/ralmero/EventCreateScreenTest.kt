/*
 * Drives EventCreateScreen inside a bare ComponentActivity. It types a padded title, picks the
 * green level and taps create, then reloads EventRepo to check that exactly one event was saved.
 * That event must have the trimmed title, a span from today to six days later and no goal. The
 * rule chain registers the activity with the package manager before the compose rule launches it.
 */
package dev.ralmero

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventCreateScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The manifest holds no bare ComponentActivity: register it before the rule launches it.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // freshApp runs before the activity exists, so the screen and the repository both
                // start from its state.
                val ctx = freshApp()
                val c = ComponentName(ctx, ComponentActivity::class.java)
                shadowOf(ctx.packageManager).apply {
                    addActivityIfNotPresent(c)
                    // A MAIN launcher filter is added with the activity so the package manager can
                    // resolve it when the rule starts it.
                    addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                }
                base.evaluate()
            }
        }
    }.around(rule)

    @Test fun createSavesNewEventThroughRepo() {
        var done = false
        rule.setContent { EventCreateScreen(onDone = { done = true }) }
        rule.onNodeWithText("Что это, одним словом").performTextInput("  Переезд ")
        rule.onNodeWithText("зелёный").performScrollTo().performClick()
        rule.onNodeWithText("Создать событие").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(done)
        // ensure with the activity loads EventRepo again, so the assertions read what the screen
        // saved.
        freshApp(); EventRepo.ensure(rule.activity)
        val e = EventRepo.events.single()
        val today = LocalDate.now()
        // Leading and trailing spaces are dropped from the title, and the default span covers
        // seven days inclusive, from today to today plus 6.
        assertEquals(listOf("Переезд", today.toString(), today.plusDays(6).toString(), "green"),
            listOf(e.title, e.from, e.to, e.level))
        assertEquals(null, e.goal)
    }
}
