package dev.ralmero

import android.content.Context
import android.os.Build

/** Имя версии приложения, либо "?" при ошибке. */
fun appVersionName(ctx: Context): String =
    try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" }

/** Код версии приложения, либо 0 при ошибке. */
fun appVersionCode(ctx: Context): Int = try {
    // Flags 0 request no extra package details.
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // longVersionCode needs API 28; toInt keeps only its low 32 bits.
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
} catch (e: Exception) { 0 }
