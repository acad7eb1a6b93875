/*
 * After a reboot, rebuilds all alarms and reschedules update checks, preparing notification
 * channels first.
 */
package dev.ralmero

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * После перезагрузки будильники AlarmManager сбрасываются — пересобираем их.
 */
class AsstBootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The steps run in order, and an exception skips the remaining ones.
        try {
            AsstNotify.ensureChannels(ctx)
            Alarms.rebuildAll(ctx)
            UpdateWatch.ensureChannel(ctx)
            UpdateWatch.schedule(ctx)
        } catch (_: Exception) {
            // ошибки здесь игнорируются
        }
    }
}
