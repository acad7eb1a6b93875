package dev.ralmero

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

/**
 * Анимация перехода между экранами: на Android 14+ — через overrideActivityTransition,
 * на более старых — через overridePendingTransition.
 */
object Anim {

    /** Задаёт переходы открытия и закрытия экрана. [left] = «влево»;
     * обратный переход отражает прямой. */
    fun screen(a: Activity, left: Boolean) {
        if (Build.VERSION.SDK_INT < 34) return
        val awayPush = if (left) R.anim.slide_in_left else R.anim.slide_in_right
        val awayPop  = if (left) R.anim.slide_out_right else R.anim.slide_out_left
        val backPush = if (left) R.anim.slide_in_right else R.anim.slide_in_left
        val backPop  = if (left) R.anim.slide_out_left else R.anim.slide_out_right
        a.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, awayPush, awayPop)
        a.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, backPush, backPop)
    }

    /** До Android 14: переход для Activity, найденной по контексту. */
    fun pending(ctx: Context, toLeft: Boolean) {
        if (Build.VERSION.SDK_INT >= 34) return
        val a = activityOf(ctx) ?: return
        if (toLeft) a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        else a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun activityOf(ctx: Context): Activity? {
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
