/*
 * Shows the setup UI for reminder permissions: a step-by-step wizard and a check screen. It also
 * holds a helper that detects Xiaomi-family devices and one that describes the phone's sound mode.
 * Both screens get their step list from Perms.steps, using the same "ralmero" preferences file.
 * They re-read that list whenever their tick counter changes, which is how they pick up changes
 * the user made in system settings. Each step has a state, text and an optional fix action that
 * the buttons invoke. The check screen also compares the app's next planned alarm with the
 * system's, reports alarm volume and arms test alarms through Alarms.
 */
package dev.ralmero

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Keys for flags stored in shared preferences; renaming one makes any value already stored under
 * the old key unreachable.
 */
const val PREF_WIZARD_DONE = "asstWizardDone"
const val PREF_MIUI_AUTOSTART = "asstMiuiAutostart"
const val PREF_MIUI_POPUP = "asstMiuiPopup"

/**
 * Returns true when the manufacturer string matches one of three brand names, or when the
 * com.miui.securitycenter package is installed.
 */
fun isMiui(ctx: Context): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language, so a locale with special
    // casing rules cannot break the substring checks.
    val m = Build.MANUFACTURER.lowercase(Locale.ROOT)
    // The package lookup runs only when no brand name matched; getPackageInfo throws when the
    // package is absent, and that exception becomes false.
    return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ||
           try { ctx.packageManager.getPackageInfo("com.miui.securitycenter", 0); true }
           catch (e: Exception) { false }
}

/**
 * Мастер настройки: проводит по каждому разрешению с объяснением
 * и кнопкой выдачи.
 */
@Composable
fun PermWizard(onDone: () -> Unit) {
    // The wizard keeps two pieces of state: tick, which forces the step list to be rebuilt, and
    // idx, the position in that list.
    val ctx = LocalContext.current
    // Remembered so the preferences object is fetched once per composition, not on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    var tick by remember { mutableStateOf(0) }
    // Keyed on tick: each increment calls Perms.steps again, so states reflect whatever the user
    // changed outside the app.
    val steps = remember(tick) { Perms.steps(ctx, prefs) }
    // idx is not keyed on tick, so it keeps its value when the list is rebuilt.
    var idx by remember { mutableStateOf(0) }
    val step = steps.getOrNull(idx)
    // If idx points past the end, onDone runs and nothing is drawn. This covers an empty list (idx
    // 0, size 0) and a list that shrank on rebuild.
    if (step == null) { onDone(); return }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("НАСТРОЙКА НАПОМИНАНИЙ", color = accentA, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // idx is zero-based, so the first of four steps reads "Шаг 1 из 4".
        Text("Шаг ${idx + 1} из ${steps.size}", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))
        Text(step.title, color = fg, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(step.why, color = muted, fontSize = 14.sp)
        Spacer(Modifier.height(18.dp))

        // Состояние шага
        val stateTxt = when (step.state) {
            PermState.OK -> "✓ выдано"
            PermState.UNKNOWN -> "✓ отмечено с твоих слов — система не даёт это проверить"
            PermState.BAD -> "✗ пока нет"
        }
        val stateClr = when (step.state) {
            PermState.OK -> ok
            PermState.UNKNOWN -> muted
            PermState.BAD -> warn
        }
        Text(stateTxt, color = stateClr, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(22.dp))

        // Главная кнопка шага
        // A step without a fix leaves this button inert. It stays visible even when the state is
        // already OK.
        Button(onClick = { step.fix?.invoke() },
            Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(accentA)) {}

        // Особый случай MIUI: пункт отмечается со слов пользователя
        if (step.key.startsWith("miui")) {
            Spacer(Modifier.height(8.dp))
            // Only the exact key "miui_autostart" records autostart; every other miui-prefixed key
            // records the popup confirmation. tick then rebuilds the list so the stored
            // confirmation shows.
            OutlinedButton(onClick = {
                if (step.key == "miui_autostart") Perms.confirmMiuiAutostart(prefs)
                else Perms.confirmMiuiPopup(prefs)
                tick++
            }, Modifier.fillMaxWidth()) {}
            Text("Xiaomi не даёт приложению узнать, включён ли этот пункт. " +
                 "Поэтому — с твоих слов.",
                Modifier.padding(top = 6.dp),
                color = muted, fontSize = 11.sp)
        }

        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // There is no back button on the first step, so idx never goes below zero.
            if (idx > 0) TextButton(onClick = { idx-- }) {}
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { tick++ }) {}      // перечитать состояние после возврата
            // Advancing also bumps tick, so the next step's state is read fresh. On the last step
            // (idx equals size minus one, e.g. idx 2 of 3) this button finishes the wizard
            // instead.
            TextButton(onClick = {
                if (idx < steps.size - 1) { idx++; tick++ } else onDone()
            }) {
                // The label follows the same condition as the click handler, so the text always
                // matches what a press will do.
                Text(if (idx < steps.size - 1) "Дальше →" else "Готово",
                    color = accentA, fontWeight = FontWeight.Bold)
            }
        }
        // Calls onDone directly, whatever the state of the remaining steps.
        TextButton(onClick = onDone, Modifier.fillMaxWidth()) {}

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Экран проверки напоминаний: список разрешений с кнопками выдачи,
 * расписание, звук и тестовые срабатывания.
 */
@Composable
fun PermCheckScreen(onBack: () -> Unit, onWizard: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("ralmero", Context.MODE_PRIVATE) }
    // tick keys the steps, the planned alarm, the system alarm and the ringer line, so the refresh
    // button further down re-reads all four at once.
    var tick by remember { mutableStateOf(0) }
    val steps = remember(tick) { Perms.steps(ctx, prefs) }
    // Both flags are only ever set to true here, so the instructions stay visible until this
    // composable leaves the composition.
    var testArmed by remember { mutableStateOf(false) }
    var allArmed by remember { mutableStateOf(false) }
    val planned = remember(tick) { Alarms.nextPlanned(ctx) }
    // This is compared below with the planned value to see whether the system actually holds the
    // app's alarm.
    val sysAlarm = remember(tick) { Alarms.systemNextAlarm(ctx) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) {}
            Text("Проверка напоминаний", color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("Сначала убедись, что сработает. Потом ставь важное.", color = muted, fontSize = 12.sp)
        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = rule)
        for (s in steps) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // OK and BAD use the same dot character and differ only by colour; UNKNOWN uses a
                // half-filled circle.
                val mark = when (s.state) { PermState.OK -> "●"
                                            PermState.UNKNOWN -> "◐"
                                            PermState.BAD -> "●" }
                val clr = when (s.state) { PermState.OK -> ok
                                            PermState.UNKNOWN -> muted
                                            PermState.BAD -> warn }
                Text(mark, color = clr, fontSize = 18.sp, modifier = Modifier.padding(end = 10.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.title, color = fg, fontSize = 15.sp)
                    val tail = when (s.state) {
                        PermState.OK -> "выдано"
                        PermState.UNKNOWN -> "с твоих слов — проверить нельзя"
                        // The critical flag decides between an urgent hint and a mild one for
                        // steps that are not granted.
                        PermState.BAD -> if (s.critical) "нужно выдать" else "не выдано, можно жить"
                    }
                    Text(tail, color = muted, fontSize = 11.sp)
                }
                // A fix button appears only for BAD steps; OK and UNKNOWN rows have no action.
                if (s.state == PermState.BAD) {
                    TextButton(onClick = { s.fix?.invoke() }) {}
                }
            }
            HorizontalDivider(color = rule)
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = { tick++ }) {}

        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = rule)
        Text("Что стоит в расписании", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            if (planned == null) "Пока нечего напоминать — ни дел со временем, ни режимов."
                         else "Наше ближайшее: ${hm(planned)}",
            color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // Warn colour is used only when the app has something planned but the system reports no
        // alarm. A null pair means there is simply nothing scheduled, and stays muted.
        Text(
            if (sysAlarm == null) "Система не показывает наш будильник.${if (planned != null) " Это плохой знак: проверь «Точные будильники» выше." else ""}"
            else "Система подтверждает будильник на ${hm(sysAlarm)}",
            color = if (sysAlarm == null && planned != null) warn else muted,
            fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = rule)
        Text("Звук и вибро", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        val ringerInfo = remember(tick) { ringerLine(ctx) }
        Text(ringerInfo, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // Read straight from AsstRepo.settings, not remembered, so a new value is only picked up
        // when this screen recomposes.
        Text(
            if (AsstRepo.settings.vibrateMs > 0)
                "Вибро приложения: ${AsstRepo.settings.vibrateMs} мс (ползунок в настройках)."
            else "Вибро приложения выключено ползунком в настройках.",
            color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))

        Text(
            "🔔 будильник и 🔴 важное идут по громкости БУДИЛЬНИКА — звучат и трясут даже когда телефон на беззвучном (🔴 — двойным толчком). 🟡 обычное молчит вместе с телефоном, 🟢 фон молчит всегда.",
            color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        // Evaluated with the current time at composition; the warning does not appear or disappear
        // as time passes unless the screen recomposes.
        if (inNightWindow(System.currentTimeMillis(), AsstRepo.settings)) {
            Text(
                "⚠ Сейчас идут тихие часы: 🔴 🟡 🟢 лягут в шторку молча, звонить будет только 🔔. Проверку звука имеет смысл гонять вне окна.",
                color = warn, fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 0.dp))
        }

        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = rule)
        // The 15 passed here matches the fifteen-second wait that the instructions below give the
        // user.
        Button(onClick = { Alarms.scheduleTest(ctx, 15); testArmed = true },
            Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(accentA)) {}
        if (testArmed) {
            Text("Поставлено. Теперь ГАСИ ЭКРАН и подожди 15 секунд — проверка имеет смысл только с погашенного телефона. Должен подняться экран со звуком будильника.\n\nПришло уведомление, но экран не поднялся — не выдан пункт про всплывающие окна в фоне.\nНе пришло ничего — уведомления или точные будильники.",
                Modifier.padding(top = 10.dp), color = accentA, fontSize = 12.sp)
        }

        Spacer(Modifier.height(10.dp))
        // The text shown after arming lists six notifications in order, so it has to be kept in
        // step with what scheduleSelfTest sets up.
        Button(onClick = { Alarms.scheduleSelfTest(ctx); allArmed = true },
            Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(card)) {}
        if (allArmed) {
            Text("Поставлено. Шесть штук подряд, каждые 12 секунд, в таком порядке:\n1) режим — тихо, просто ложится в шторку;\n2) 🟢 фон — всплывает молча;\n3) 🟡 обычное — короткий звук и вибро (на беззвучном молчит — так задумано);\n4) 🔴 важное — звук и двойное вибро сквозь беззвучный, само не гаснет;\n5) плашка события — висит и не смахивается;\n6) 🔔 будильник — экран поверх блокировки и звонок.\n\nГаси экран и жди. Каждое убирается кнопкой «Понятно».",
                Modifier.padding(top = 10.dp), color = accentA, fontSize = 12.sp)
        }

        Spacer(Modifier.height(14.dp))
        Text("Пройти настройку заново",
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)).background(card)
                .clickable { onWizard() }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            color = accentA, fontSize = 15.sp)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Builds one status sentence, for example "Телефон: обычный, со звуком. Громкость будильника: 5 из
 * 7."
 */
private fun ringerLine(ctx: Context): String {
    // If the audio service cannot be cast to AudioManager, the function returns a fallback
    // sentence early.
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        ?: return "Режим звука прочитать не удалось."
    // Any mode other than silent or vibrate, including normal, falls into the sound-on wording.
    val mode = when (am.ringerMode) {
        AudioManager.RINGER_MODE_SILENT -> "полностью беззвучный"
        AudioManager.RINGER_MODE_VIBRATE -> "без звука, только вибро"
        else -> "обычный, со звуком"
    }
    // Громкость потока будильника: по ней звучат 🔔 и 🔴
    val alarmVol = try { am.getStreamVolume(AudioManager.STREAM_ALARM) } catch (e: Exception) { -1 }
    // A failed read leaves -1, which the branch below treats as unknown.
    val alarmMax = try { am.getStreamMaxVolume(AudioManager.STREAM_ALARM) } catch (e: Exception) { -1 }
    // A volume of 0 gives a warning. A readable volume with a positive maximum gives "X из Y". A
    // failed read or a zero maximum adds nothing.
    val volNote = when {
        alarmVol == 0 -> " 🔴 Громкость будильника выкручена в ноль — 🔔 не прозвенит ничем, кроме вибро."
        alarmVol >= 0 && alarmMax > 0 -> " Громкость будильника: $alarmVol из $alarmMax."
        else -> ""
    }
    // volNote starts with a space or is empty, so the sentence joins cleanly after the period in
    // both cases.
    return "Телефон: $mode.$volNote"
}
