/*
 * Runs a three-step first-launch flow: an intro, terms the user must accept, and an opt-in switch
 * for the assistant. OnboardingScreen holds the step index, the acceptance flag and the assistant
 * choice, and passes them to stateless step composables whose callbacks write them back. One
 * bottom button moves through the steps and stays disabled on the terms step until the box is
 * ticked. Pressing it on the last step writes the completion flag, the terms version, the
 * acceptance time and the assistant choice to SharedPreferences, then calls onDone. onboardingDone
 * reads that flag so callers can skip the screen next time.
 */
package dev.ralmero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Онбординг (3 шага): что это → оферта → помощник ----------------------------------

private const val PREF_ONBOARDED = "onboardedV2"
/**
 * The version and the acceptance time are written together, only when the last step finishes, and
 * the version is always the fixed string "1.0".
 */
private const val PREF_LEGAL_VERSION = "legalVersion"
private const val PREF_LEGAL_AT = "legalAcceptedAt"

/**
 * Returns false until the final button press has stored the flag, so a fresh install, or one whose
 * data was cleared, shows onboarding again.
 */
fun onboardingDone(p: SharedPreferences): Boolean =
    p.getBoolean(PREF_ONBOARDED, false)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // onboardingDone sees the flag only if its preferences come from this same "ralmero" file.
    val p = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    // The step index runs from 0 to 2 and drives the visible step, the progress bars, the button
    // label and the final hint all at once.
    var step by remember { mutableStateOf(0) }
    // Starts unchecked, so the terms step blocks progress until the user ticks the box.
    var accepted by remember { mutableStateOf(false) }
    // The assistant is opt-in, and this one value is later stored both as the enabled flag and as
    // the consent flag.
    var aiOn by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(bg)
            .statusBarsPadding().navigationBarsPadding().padding(horizontal = 22.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        StepDots(step)
        Spacer(Modifier.height(14.dp))

        // weight(1f) gives the scrolling content only the height left over, so the button stays
        // pinned at the bottom however long the expanded terms get.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Any step of 2 or more falls into the else branch and shows the assistant step.
            when (step) {
                0 -> StepChto()
                1 -> StepOferta(accepted) { accepted = it }
                else -> StepPomoshnik(aiOn) { aiOn = it }
            }
            Spacer(Modifier.height(20.dp))
        }

        // Only the terms step can block the button. Step 0 gives true, step 1 with accepted false
        // gives false, and step 2 gives true.
        val mayGo = step != 1 || accepted
        // The lambda is kept across recompositions and rebuilt only if p or onDone changes. It
        // reads step and aiOn through their state delegates at click time, so it always sees
        // current values.
        val next = remember(p, onDone) {
            {
                // Below step 2 a press only advances, so persisting happens just once, from the
                // last step.
                if (step < 2) step += 1
                else {
                    // apply() writes in the background, and onDone is called without waiting for
                    // the write. With aiOn true, both ENABLED and CONSENT become true; with aiOn
                    // false, both become false.
                    p.edit()
                        .putBoolean(PREF_ONBOARDED, true)
                        .putString(PREF_LEGAL_VERSION, "1.0")
                        .putLong(PREF_LEGAL_AT, System.currentTimeMillis())
                        .putBoolean(AiPrefs.ENABLED, aiOn)
                        .putBoolean(AiPrefs.CONSENT, aiOn)
                        .apply()
                    onDone()
                }
            }
        }
        // While mayGo is false the button uses the rule color and ignores taps.
        Button(
            onClick = next, enabled = mayGo,
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentA, disabledContainerColor = rule)
        ) {
            // Steps 0 and 1 show the same label. On step 2 the label depends on the switch, and
            // the text color follows mayGo so disabled text stays muted.
            Text(
                if (step < 2) "Дальше" else if (aiOn) "Начать с помощником" else "Начать",
                color = if (mayGo) bg else muted, fontWeight = FontWeight.Bold
            )
        }
        // The note that the assistant can be enabled later appears only on the final step.
        if (step == 2) {
            Spacer(Modifier.height(4.dp))
            Text(
                "Помощник можно включить позже в настройках.",
                color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun StepDots(step: Int) {
    // Bars up to and including the current step use the accent color, and only the current bar is
    // wide. For step 1, bar 0 is 12dp accent, bar 1 is 26dp accent and bar 2 is 12dp rule.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        repeat(3) { i ->
            Box(
                modifier = Modifier.height(4.dp).width(if (i == step) 26.dp else 12.dp)
                    .background(if (i <= step) accentA else rule, RoundedCornerShape(2.dp))
            )
        }
    }
}

// ---- шаг 0: что это ----
@Composable
private fun StepChto() {
    // Static intro content with no state or callbacks.
    Text("Хронос", color = fg, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    Text(
        "Дела и режимы, которые напоминают о себе вовремя. Всё живёт на телефоне.",
        color = muted, fontSize = 15.sp
    )
    Spacer(Modifier.height(26.dp))
    Text("Напоминания", color = accentA, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        "Дела со временем и повторяющиеся режимы — вода, добавки, курсы. Срабатывают, даже когда " +
            "телефон заблокирован. Работают полностью на устройстве, без сети.",
        color = fg, fontSize = 14.sp
    )
    Spacer(Modifier.height(20.dp))
    Text("Разговором, а не кнопками", color = accentA, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        "Скажи или напиши, как есть: «завтра в девять позвонить в банк», «каждый день в 22 " +
            "магний». Приложение разберёт само.",
        color = fg, fontSize = 14.sp
    )
}

// ---- шаг 1: оферта + политика ----
@Composable
private fun StepOferta(accepted: Boolean, onAccept: (Boolean) -> Unit) {
    Text("Условия", color = fg, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    Text(
        "Коротко, без мелкого шрифта. Полные тексты открываются ниже и всегда доступны в " +
            "настройках.",
        color = muted, fontSize = 14.sp
    )
    Spacer(Modifier.height(18.dp))
    Column(modifier = Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).padding(14.dp)) {
        Bullet("Записи, дела и режимы хранятся на твоём телефоне. Аккаунта и регистрации нет.")
        Bullet("Текст записей шифруется ключом телефона. Мы не можем его прочитать.")
        Bullet("Вложения — фото, видео, аудио — пока НЕ шифруются. Это в работе, и мы об этом пишем прямо.")
        Bullet("Приложение не медицинское: напоминание о таблетке — будильник, а не назначение.")
        Bullet("Срабатывание напоминания не гарантируется: телефон может выключиться или выгрузить приложение.")
    }
    Spacer(Modifier.height(14.dp))
    // These flags live only while the terms step is composed. Leaving the step drops them, so
    // coming back shows both documents collapsed.
    var showOf by remember { mutableStateOf(false) }
    var showPol by remember { mutableStateOf(false) }
    // Each header toggles only its own document, so both can be open at once.
    Razdel("Соглашение об использовании", showOf, { showOf = !showOf })
    if (showOf) DocText(Legal.OFERTA)
    Spacer(Modifier.height(8.dp))
    Razdel("Как мы обращаемся с данными", showPol, { showPol = !showPol })
    if (showPol) DocText(Legal.POLITIKA)
    Spacer(Modifier.height(16.dp))
    // Tapping anywhere on the row sends the inverted value, and the checkbox sends its own new
    // value. Both go through onAccept, so the parent's flag is the single source of truth.
    Row(
        modifier = Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp))
            .clickable { onAccept(!accepted) }.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(checked = accepted, onCheckedChange = onAccept)
        Text(
            "Прочитал и принимаю условия", color = fg, fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun Razdel(title: String, open: Boolean, onClick: () -> Unit) {
    // A stateless header: the caller owns the open flag and decides whether to show the body under
    // it.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        Text(title, color = accentA, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        Text(if (open) "свернуть" else "открыть", color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun DocText(text: String) {
    // Long legal text uses a smaller font with explicit line height inside a card.
    Column(
        modifier = Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).padding(12.dp)
    ) {
        Text(text, color = fg, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

// ---- шаг 2: помощник ----
@Composable
private fun StepPomoshnik(aiOn: Boolean, onToggle: (Boolean) -> Unit) {
    Text("Умный помощник", color = fg, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    Text(
        "Разбирает живую фразу в дела и режимы: «завтра с утра зал, вечером позвонить маме, " +
            "каждый день в 22 магний» — и всё это встанет само.",
        color = muted, fontSize = 14.sp
    )
    Spacer(Modifier.height(18.dp))
    Text(
        Legal.SOGLASIE_AI,
        color = fg, fontSize = 14.sp
    )
    Spacer(Modifier.height(14.dp))
    Column(modifier = Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).padding(14.dp)) {
        Bullet("Уходит текст задач и напоминаний — так, как ты их написал.")
        Bullet("Записи и личное помощнику недоступны — отправлять нечего.")
        Bullet("Текст дел мы не храним: он проходит насквозь.")
        Bullet("Выключишь помощник — всё остаётся только на телефоне.")
        Bullet("Включить и выключить можно в любой момент в настройках.")
    }
    Spacer(Modifier.height(18.dp))
    // Unlike the terms row, this row is not clickable, so only the Switch itself changes aiOn.
    Row(
        modifier = Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Включить умный помощник", color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = aiOn, onCheckedChange = onToggle)
    }
}

@Composable
private fun Bullet(text: String) {
    // Giving the text weight(1f) keeps the bullet fixed at the left and wraps long lines beside
    // it.
    Row(modifier = Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text("•  ", color = accentA, fontSize = 14.sp)
        Text(text, color = fg, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}
