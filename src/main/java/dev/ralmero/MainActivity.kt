/*
 * Hosts the whole app in one activity. onCreate prepares the repositories, notification channels,
 * alarms, the daily update check and the subscription trial, routes the launch intent, then wraps
 * Root in a dark Material theme. Navigation is a plain string state screen plus an optional
 * dialog. Both live as Compose state on the activity, so route can change them from onNewIntent
 * and the UI recomposes. Root gates the app first on onboarding, then on the permission wizard,
 * and only then shows the chosen screen. A resume counter makes Home re-check critical permissions
 * each time the activity comes back.
 */
package dev.ralmero

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Точка входа: поднимает хранилища, каналы, будильники и проверку обновлений,
 * ведёт через онбординг и мастер разрешений, дальше — главный экран.
 * Экраны переключаются состоянием [screen], системное «назад» возвращает домой.
 */
class MainActivity : ComponentActivity() {
    /**
     * Any value not matched in Root's when falls through to Home, so "home" is simply the default.
     */
    private var screen by mutableStateOf("home")
    /**
     * null means no dialog; when set, it is drawn over whatever screen is currently shown.
     */
    private var dialog by mutableStateOf<String?>(null)
    // Bumped on every resume, so the home lines re-read permissions after system settings.
    private var resumed by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val p = getSharedPreferences("ralmero", Context.MODE_PRIVATE)
        // Stores are prepared before alarms are rebuilt and before any screen reads them.
        AsstRepo.ensure(this); EventRepo.ensure(this); MoneyRepo.ensure(this)
        AsstNotify.ensureChannels(this)
        Alarms.rebuildAll(this)
        UpdateWatch.ensureChannel(this); UpdateWatch.schedule(this)
        Sub.startTrialIfNeeded(p)
        // Routing the creating intent handles a cold start from a notification; onNewIntent covers
        // taps while the activity already exists.
        route(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = accentA, onPrimary = bg, secondary = accent, background = bg, onBackground = fg,
                surface = card, onSurface = fg, surfaceVariant = field, onSurfaceVariant = muted,
                outline = rule, error = warn,
            )) {
                Surface(Modifier.fillMaxSize(), color = bg) { Root(p) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest notification tap instead of the
        // original launch intent.
        setIntent(intent)
        route(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed++
    }

    /** Уведомление ассистента открывает главный экран, уведомление об обновлении — ещё и диалог. */
    private fun route(i: Intent?) {
        if (i == null) return
        // Either extra returns to home. The update extra also opens the dialog, so a tap while the
        // money screen is open lands on home with the dialog over it.
        if (i.hasExtra(EX_OPEN_ASST) || i.hasExtra(EX_OPEN_UPDATE)) screen = "home"
        if (i.hasExtra(EX_OPEN_UPDATE)) dialog = "update"
    }

    @Composable
    private fun Root(p: SharedPreferences) {
        val ctx = this
        // Both gates are read from preferences once and then flipped locally by their callbacks,
        // so finishing onboarding moves straight to the wizard.
        var onboarded by remember { mutableStateOf(onboardingDone(p)) }
        var wizarded by remember { mutableStateOf(Perms.wizardDone(p)) }
        // evId and evEdit are shared across the events, event and create screens so each
        // transition can pass the chosen event along.
        var evId by remember { mutableStateOf("") }
        var evEdit by remember { mutableStateOf<BigEvent?>(null) }
        val home = { screen = "home" }

        // The early return also skips BackHandler and the dialog block, so during onboarding no
        // dialog is drawn, not even one set by route.
        if (!onboarded) { OnboardingScreen(onDone = { onboarded = true }); return }
        // Shared by the first-run wizard and the wizard reopened from the permission check; both
        // always end on home.
        val finishWizard = { Perms.setWizardDone(p); wizarded = true; home() }
        if (!wizarded) { PermWizard(onDone = finishWizard); return }

        // Back is intercepted only away from home and always jumps straight home, even from an
        // event screen whose own back leads to the events list.
        BackHandler(enabled = screen != "home", onBack = home)
        // create returns to the event when an existing one was being edited (evEdit set) and to
        // the list after a new one; an event opened from Home still goes back to the events list.
        when (screen) {
            "events" -> EventsScreen(ctx, onBack = home, onOpen = { evId = it; screen = "event" },
                onNew = { evEdit = null; screen = "create" })
            "create" -> EventCreateScreen(evEdit, onDone = { screen = if (evEdit != null) "event" else "events" })
            "event" -> EventScreen(ctx, evId, onBack = { screen = "events" }, onEdit = { evEdit = it; screen = "create" })
            "money" -> MoneyScreen(ctx, onBack = home)
            "perm" -> PermCheckScreen(onBack = home, onWizard = { screen = "wizard" })
            "wizard" -> PermWizard(onDone = finishWizard)
            "ai" -> AiScreen(ctx, onBack = home)
            "sub" -> SubScreen(ctx, onBack = home)
            else -> Home(p, onOpen = { evId = it; screen = "event" })
        }
        // Drawn after the screen so the dialog composes on top of it.
        when (dialog) {
            "update" -> UpdateDialog(ctx, onClose = { dialog = null })
            "feedback" -> FeedbackDialog(ctx, onClose = { dialog = null })
        }
    }

    @Composable
    private fun Home(p: SharedPreferences, onOpen: (String) -> Unit) {
        // Keyed on resumed, so the permission check reruns after each onResume, such as returning
        // from system settings, but not on every recomposition.
        val critOk = remember(resumed) { Perms.criticalOk(this, p) }
        Column(Modifier.fillMaxSize().background(bg)) {
            Column(Modifier.weight(1f).statusBarsPadding().verticalScroll(rememberScrollState())) {
                Text("Блокнот", color = fg, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                EventStrip(LocalDate.now(), onOpen = onOpen, onAll = { screen = "events" })
                Spacer(Modifier.height(8.dp))
                HomeLine("📅 Крупные события", "все события и разбор", fg) { screen = "events" }
                HomeLine("💰 Деньги", "расходы и планы", fg) { screen = "money" }
                HomeLine("🔔 Проверка напоминаний", if (critOk) "всё выдано" else "нужно выдать разрешения",
                    if (critOk) fg else warn) { screen = "perm" }
                HomeLine("🤖 Подключение ИИ", if (AiPrefs.ready(p)) "подключено" else "не подключено", fg) { screen = "ai" }
                HomeLine("⭐ Подписка", Sub.statusLine(p), fg) { screen = "sub" }
                HomeLine("⬇ Обновление", "проверить новую версию", fg) { dialog = "update" }
                HomeLine("✉ Обратная связь", "написать нам", fg) { dialog = "feedback" }
            }
            // Sits below the weighted scrolling column, so the bar stays pinned at the bottom
            // while the lines scroll.
            AsstAiBar(this@MainActivity)
        }
    }
}

@Composable
private fun HomeLine(title: String, sub: String, color: Color, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .background(card, RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(title, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Normal lines get a muted subtitle. A line whose colour differs from fg repeats that
        // colour, so the permission warning shows in warn on both rows.
        Text(sub, color = if (color == fg) muted else color, fontSize = 12.sp)
    }
}
