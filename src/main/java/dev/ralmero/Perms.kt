/*
 * Gathers the assistant's permission checks, shortcuts into system settings and the ordered list
 * of setup steps. Checks read live system state or, where the phone cannot report it, flags the
 * user set in the given SharedPreferences. Each open* method first tries a specific screen through
 * open(), which checks that the intent resolves before starting it, and otherwise falls back to
 * the app details screen. steps() turns the checks into PermStep entries whose fix lambdas call
 * those openers, and criticalOk() rebuilds that list to judge readiness.
 */
package dev.ralmero

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Единый источник разрешений для ассистента: проверки, переходы в настройки и список шагов. */
object Perms {
    // ── отметка «я уже прошёл мастер» ──
    fun wizardDone(p: SharedPreferences): Boolean = p.getBoolean(PREF_WIZARD_DONE, false)
    /**
     * The write goes through apply(), so it is asynchronous, and it only sets the flag to true;
     * nothing in this object clears it.
     */
    fun setWizardDone(p: SharedPreferences) { p.edit().putBoolean(PREF_WIZARD_DONE, true).apply() }

    // ── честные проверки (что телефон умеет проверить сам) ──
    fun notifications(ctx: Context): Boolean = AsstNotify.enabled(ctx)
    /**
     * Below API 33 there is no runtime notification permission, so the result is true without
     * asking the system.
     */
    fun postNotifGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    fun exactAlarm(ctx: Context): Boolean = Alarms.canExact(ctx)
    fun fullScreen(ctx: Context): Boolean = AsstNotify.canFullScreen(ctx)
    /**
     * A failed cast gives a null PowerManager and yields false, and so does any thrown exception,
     * so an unknown state counts as not exempt.
     */
    fun batteryFree(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false
    } catch (e: Exception) { false }

    // ── MIUI: проверить нельзя, храним только отметку пользователя ──
    fun miuiAutostart(p: SharedPreferences): Boolean = p.getBoolean(PREF_MIUI_AUTOSTART, false)
    fun miuiPopup(p: SharedPreferences): Boolean = p.getBoolean(PREF_MIUI_POPUP, false)
    fun confirmMiuiAutostart(p: SharedPreferences) { p.edit().putBoolean(PREF_MIUI_AUTOSTART, true).apply() }
    fun confirmMiuiPopup(p: SharedPreferences) { p.edit().putBoolean(PREF_MIUI_POPUP, true).apply() }

    // ── открыть экран системных настроек ──
    /** Есть ли на телефоне экран, который примет этот intent. */
    private fun resolves(ctx: Context, i: Intent): Boolean = try {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is the set
        // startActivity can pick for an implicit intent; an empty list means this device has no
        // such screen.
        ctx.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
    } catch (e: Exception) { false }

    private fun open(ctx: Context, i: Intent): Boolean {
        if (!resolves(ctx, i)) return false
        // NEW_TASK lets the start succeed when ctx is not an Activity; false, from no resolver or
        // an exception, is the signal callers use to fall back.
        return try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
        catch (e: Exception) { false }
    }

    /**
     * Last-resort target for the openers; it skips resolves() and relies on the catch alone.
     */
    fun openAppSettings(ctx: Context): Boolean = try {
        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (e: Exception) { false }

    fun openNotifSettings(ctx: Context) {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        if (!open(ctx, i)) openAppSettings(ctx)
    }

    fun openExactAlarm(ctx: Context) {
        // Сразу именно этот экран; если не открылся — общие настройки приложения.
        if (Build.VERSION.SDK_INT >= 31) {
            val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${ctx.packageName}"))
            if (open(ctx, i)) return
        }
        openAppSettings(ctx)
    }

    fun openFullScreen(ctx: Context) {
        // The full-screen-intent screen exists only from API 34, so earlier versions go straight
        // to app settings.
        if (Build.VERSION.SDK_INT >= 34) {
            val i = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${ctx.packageName}"))
            if (open(ctx, i)) return
        }
        openAppSettings(ctx)
    }

    fun askBattery(ctx: Context) {
        // Системный запрос прямо с «Разрешить». Если экран не отвечает — общий список.
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}"))
        // Here the fallback is the system-wide optimization list rather than app details; if that
        // also fails to open, nothing is shown.
        if (!open(ctx, i)) open(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openMiuiAutostart(ctx: Context) {
        // Explicit vendor component; where it is absent, resolves() fails and app details open
        // instead.
        val i = Intent().setClassName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity")
        if (!open(ctx, i)) openAppSettings(ctx)
    }

    fun openMiuiPopup(ctx: Context) {
        val i = Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", ctx.packageName)
        if (!open(ctx, i)) openAppSettings(ctx)
    }

    // ── список шагов ──
    fun steps(ctx: Context, p: SharedPreferences): List<PermStep> {
        val out = mutableListOf<PermStep>()
        // Steps are appended in display order, so on API 33 without vendor screens the list holds
        // three steps (notif, exact, battery), while on API 34 with them it holds six.
        out += PermStep("notif", "Уведомления",
            "Без них не покажется ни одно напоминание — ни тихое, ни полноэкранное.",
            if (notifications(ctx)) PermState.OK else PermState.BAD, critical = true,
            fix = { openNotifSettings(ctx) })
        if (Build.VERSION.SDK_INT >= 31) {
            out += PermStep("exact", "Точные будильники",
                "Разрешение на будильник, который система не сдвигает. Без него напоминание может прийти позже на десятки минут.",
                if (exactAlarm(ctx)) PermState.OK else PermState.BAD, critical = true,
                fix = { openExactAlarm(ctx) })
        }
        if (Build.VERSION.SDK_INT >= 34) {
            out += PermStep("fullscreen", "Экран поверх блокировки",
                "Чтобы дело поднимало экран, а не пряталось в шторке. Без него останутся обычные уведомления с теми же кнопками.",
                if (fullScreen(ctx)) PermState.OK else PermState.BAD, critical = false,
                fix = { openFullScreen(ctx) })
        }
        // Non-critical, so a BAD battery state never makes criticalOk() false.
        out += PermStep("battery", "Не экономить батарею",
            "Разрешает не усыплять приложение между напоминаниями.",
            if (batteryFree(ctx)) PermState.OK else PermState.BAD, critical = false,
            fix = { askBattery(ctx) })
        if (isMiui(ctx)) {
            // Отметка пользователя не проверяема, поэтому даёт только UNKNOWN, а не OK.
            out += PermStep("miui_autostart", "Автозапуск (Xiaomi)",
                "Безопасность → Автозапуск → включить «Блокнот». Без него после перезагрузки приложение не поднимется и расписание не пересоберётся.",
                if (miuiAutostart(p)) PermState.UNKNOWN else PermState.BAD, critical = true,
                fix = { openMiuiAutostart(ctx) })
            out += PermStep("miui_popup", "Всплывающие окна в фоне (Xiaomi)",
                "🔴 Главный пункт на Xiaomi. Разрешения приложения → «Всплывающие окна в фоне» → разрешить. Без него полноэкранное напоминание не покажется вообще, даже когда Android его разрешил.",
                if (miuiPopup(p)) PermState.UNKNOWN else PermState.BAD, critical = true,
                fix = { openMiuiPopup(ctx) })
        }
        return out
    }

    /**
     * Re-runs every check on each call. A confirmed vendor step gives UNKNOWN, which is not BAD,
     * so it passes. Disabled notifications, missing exact alarms or an unconfirmed vendor step
     * make the result false.
     */
    fun criticalOk(ctx: Context, p: SharedPreferences): Boolean =
        steps(ctx, p).none { it.critical && it.state == PermState.BAD }
}
