/*
 * Holds the fixed catalog of built-in sounds, each pairing a key with a label, a group and a raw
 * resource id, and answers lookups against it. byKey is the one lookup that isCustom, effective
 * and groupOf build on, so a key absent from ALL, SIGNAL included, resolves to null in all of
 * them. effective also returns null when redSoundOn is off, and callers read that null as the
 * signal sound.
 */
package dev.ralmero

/** Список встроенных звуков и общие хелперы. Файлы лежат в res/raw/<key>. */
object Sounds {

    /** Ключ встроенного сигнального звука. */
    const val SIGNAL = "signal"

    /**
     * Order here is display order: GROUPS takes its order from first appearance, and byKey returns
     * the first entry with a matching key, so a repeated key would hide the later entry. The list
     * holds 33 entries.
     */
    val ALL = listOf(
        S("snd_golos_1", "Голос 1", "Голос", R.raw.snd_golos_1),
        S("snd_golos_2", "Голос 2", "Голос", R.raw.snd_golos_2),
        S("snd_golos_3", "Голос 3", "Голос", R.raw.snd_golos_3),
        S("snd_golos_4", "Голос 4", "Голос", R.raw.snd_golos_4),
        S("snd_golos_5", "Голос 5", "Голос", R.raw.snd_golos_5),
        S("snd_golos_6", "Голос 6", "Голос", R.raw.snd_golos_6),
        S("snd_golos_7", "Голос 7", "Голос", R.raw.snd_golos_7),
        S("snd_golos_8", "Голос 8", "Голос", R.raw.snd_golos_8),
        S("snd_golos_9", "Голос 9", "Голос", R.raw.snd_golos_9),
        S("snd_golos_10", "Голос 10", "Голос", R.raw.snd_golos_10),
        S("snd_ton_1", "Тон 1", "Тон", R.raw.snd_ton_1),
        S("snd_ton_2", "Тон 2", "Тон", R.raw.snd_ton_2),
        S("snd_ton_3", "Тон 3", "Тон", R.raw.snd_ton_3),
        S("snd_ton_4", "Тон 4", "Тон", R.raw.snd_ton_4),
        S("snd_ton_5", "Тон 5", "Тон", R.raw.snd_ton_5),
        S("snd_zvuk_1", "Звук 1", "Мелодия", R.raw.snd_zvuk_1),
        S("snd_zvuk_2", "Звук 2", "Мелодия", R.raw.snd_zvuk_2),
        S("snd_zvuk_3", "Звук 3", "Мелодия", R.raw.snd_zvuk_3),
        S("snd_zvuk_4", "Звук 4", "Мелодия", R.raw.snd_zvuk_4),
        S("snd_zvuk_5", "Звук 5", "Мелодия", R.raw.snd_zvuk_5),
        S("snd_zvuk_6", "Звук 6", "Мелодия", R.raw.snd_zvuk_6),
        S("snd_zvuk_7", "Звук 7", "Мелодия", R.raw.snd_zvuk_7),
        S("snd_zvuk_8", "Звук 8", "Мелодия", R.raw.snd_zvuk_8),
        S("snd_sirena_1", "Сирена 1", "Сирена", R.raw.snd_sirena_1),
        S("snd_sirena_2", "Сирена 2", "Сирена", R.raw.snd_sirena_2),
        S("snd_sirena_3", "Сирена 3", "Сирена", R.raw.snd_sirena_3),
        S("snd_trevoga_1", "Тревога 1", "Сирена", R.raw.snd_trevoga_1),
        S("snd_ptica_1", "Птица 1", "Живое", R.raw.snd_ptica_1),
        S("snd_ptica_2", "Птица 2", "Живое", R.raw.snd_ptica_2),
        S("snd_sobaka_1", "Собака 1", "Живое", R.raw.snd_sobaka_1),
        S("snd_sobaka_2", "Собака 2", "Живое", R.raw.snd_sobaka_2),
        S("snd_hrusha_1", "Хрюша 1", "Живое", R.raw.snd_hrusha_1),
        S("snd_hrusha_2", "Хрюша 2", "Живое", R.raw.snd_hrusha_2),
    )

    /**
     * distinct keeps first-seen order, so the list above gives five groups: Голос, Тон, Мелодия,
     * Сирена, Живое. Тревога 1 adds no group because it is filed under Сирена.
     */
    val GROUPS: List<String> = ALL.map { it.group }.distinct()

    /**
     * Linear scan over ALL that returns null for any key not listed.
     */
    fun byKey(key: String): S? = ALL.firstOrNull { it.key == key }

    /** Ключ относится к списку файлов из папки (а не к дефолтному сигналу). */
    fun isCustom(key: String): Boolean = key != SIGNAL && byKey(key) != null

    /** Выбранный звук, если он включён, иначе null (= сигнальный). */
    fun effective(s: AsstSettings): S? = if (s.redSoundOn) byKey(s.redSound) else null

    /**
     * Null both for unknown keys and for SIGNAL, which has no entry in ALL.
     */
    fun groupOf(key: String): String? = byKey(key)?.group

    /**
     * res is the R.raw id to play, and in every entry above key equals that resource's name.
     */
    data class S(val key: String, val label: String, val group: String, val res: Int)
}
