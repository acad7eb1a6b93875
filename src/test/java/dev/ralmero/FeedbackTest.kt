/*
 * Opens FeedbackDialog against the local SiteStub server and checks both outcomes of sending. On
 * success the stub receives one JSON body holding the kind, text and contact, plus a device object
 * equal to Feedback.preview. On a 503 the dialog shows an error, Feedback.lastError records the
 * status, and a share chooser carries the typed text. setUp clears the stub's stored bodies and
 * sets its status to 200 before every test.
 */
package dev.ralmero

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsNotEnabled
import dev.ralmero.stubs.SiteStub
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var ctx: Context

    @Before fun setUp() {
        ctx = freshApp(); SiteStub.start(); SiteStub.feedbacks.clear(); SiteStub.feedbackStatus = 200
        show { FeedbackDialog(it) {} }
    }

    private fun write(msg: String) {
        // The send button stays disabled until something is typed. The first text field is the
        // message and the second one, used for the contact, is the second field.
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(msg)
        compose.onNodeWithText("Отправить").performClick()
    }

    /**
     * Polls for up to five seconds for any node containing the text, since the result appears only
     * after the request completes.
     */
    private fun see(text: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun sendsKindTextContactAndDevice() {
        compose.onNodeWithText("Проблема").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("me@mail.test")
        write("Кнопка мелкая")
        see("Отправлено")
        val j = JSONObject(SiteStub.feedbacks.single())
        assertEquals("Проблема", j.getString("kind"))
        assertEquals("Кнопка мелкая", j.getString("text"))
        assertEquals("me@mail.test", j.getString("contact"))
        // Both sides go through JSONObject, so the device object must match the preview field for
        // field.
        assertEquals(JSONObject(Feedback.preview(ctx)).toString(), j.getJSONObject("device").toString())
    }

    @Test fun non2xxShowsErrorAndShare() {
        SiteStub.feedbackStatus = 503
        write("Не грузится")
        see("Не ушло")
        // The error text records the HTTP status the stub returned.
        assertEquals("Сервер ответил 503", Feedback.lastError)
        compose.onNodeWithText("Отправить через «Поделиться»").performScrollTo().performClick()
        // The share button starts a chooser, and the chooser's wrapped intent carries the message
        // as EXTRA_TEXT.
        val i = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        assertEquals("Не грузится", i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
