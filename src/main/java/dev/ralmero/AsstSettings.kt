/*
 * Holds the assistant's settings as an immutable value and converts them to and from org.json
 * objects. toJson writes every field, and fromJson reads each one back, using the constructor's
 * defaults for missing keys and translating older stored values. Both functions must use the same
 * key names, or a saved value silently resets to its default when read back.
 */
package dev.ralmero

import org.json.JSONArray
import org.json.JSONObject

/** Настройки помощника. */
data class AsstSettings(
    val simpleMode: Boolean = true,
    val workFrom: String? = null, // "08:00"
    val workTo: String? = null,
    val workDays: Set<Int> = emptySet(),
    val nightOn: Boolean = true,
    val nightFrom: String = "23:00",
    val nightTo: String = "07:00",
    val defaultSnoozeMin: Int = 10,
    val vibrateMs: Int = 300,
    val redSound: String = "snd_ton_1",
    val redSoundOn: Boolean = false, // звуковой сигнал красных
    val redVolume: Int = 100, // громкость сигнала красных, %
    val aiSeesTasks: Boolean = false, // передавать ли AI список задач (opt-in)
    val city: String? = null,
    val appliedPresets: Set<String> = emptySet(), // применённые готовые пресеты
    val telemetryOptIn: Boolean = false, // согласие на телеметрию (opt-in)
    val aiEnabled: Boolean = false, // ИИ-функции помощника. По умолч. выкл.
) {
    /**
     * workDays is sorted so the output order is the same each time, while appliedPresets keeps the
     * set's iteration order. A null string is written as JSONObject.NULL, so the key is still
     * present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("simpleMode", simpleMode)
        .put("workFrom", workFrom ?: JSONObject.NULL)
        .put("workTo", workTo ?: JSONObject.NULL)
        .put("workDays", JSONArray(workDays.sorted()))
        .put("nightOn", nightOn)
        .put("nightFrom", nightFrom)
        .put("nightTo", nightTo)
        .put("defaultSnoozeMin", defaultSnoozeMin)
        .put("vibrateMs", vibrateMs)
        .put("redSound", redSound)
        .put("redSoundOn", redSoundOn)
        .put("redVolume", redVolume)
        .put("aiSeesTasks", aiSeesTasks)
        .put("city", city ?: JSONObject.NULL)
        .put("appliedPresets", JSONArray(appliedPresets.toList()))
        .put("telemetryOptIn", telemetryOptIn)
        .put("aiEnabled", aiEnabled)

    companion object {
        // Null input gives an object with every default.
        fun fromJson(o: JSONObject?): AsstSettings {
            if (o == null) return AsstSettings()
            // A missing array reads as empty. Repeated entries collapse once toSet runs, and
            // getInt throws if an element is not a number.
            val wd = o.optJSONArray("workDays") ?: JSONArray()
            val ap = o.optJSONArray("appliedPresets") ?: JSONArray()
            // isNull is also true for an absent key, so a missing workFrom, workTo or city becomes
            // null. A stored redSound of "signal" becomes "snd_ton_1". When redSoundOn is absent
            // it is true if voiceOnRed is true or redSound exists and is not "signal". For
            // example, {"redSound":"snd_ton_2"} gives true, and {} gives false.
            return AsstSettings(
                simpleMode = o.optBoolean("simpleMode", true),
                workFrom = if (o.isNull("workFrom")) null else o.optString("workFrom"),
                workTo = if (o.isNull("workTo")) null else o.optString("workTo"),
                workDays = (0 until wd.length()).map { wd.getInt(it) }.toSet(),
                nightOn = o.optBoolean("nightOn", true),
                nightFrom = o.optString("nightFrom", "23:00"),
                nightTo = o.optString("nightTo", "07:00"),
                defaultSnoozeMin = o.optInt("defaultSnoozeMin", 10),
                vibrateMs = o.optInt("vibrateMs", 300),
                redSound = o.optString("redSound", "snd_ton_1").let { if (it == "signal") "snd_ton_1" else it },
                redVolume = o.optInt("redVolume", 100),
                aiSeesTasks = o.optBoolean("aiSeesTasks", false),
                redSoundOn = o.optBoolean("redSoundOn", o.optBoolean("voiceOnRed", false) || o.optString("redSound", "signal") != "signal"),
                city = if (o.isNull("city")) null else o.optString("city"),
                appliedPresets = (0 until ap.length()).map { ap.getString(it) }.toSet(),
                telemetryOptIn = o.optBoolean("telemetryOptIn", false),
                aiEnabled = o.optBoolean("aiEnabled", false),
            )
        }
    }
}
