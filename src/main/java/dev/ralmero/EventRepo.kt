/*
 * Keeps the event and note lists that Compose can observe, filled from EventStore on the first
 * ensure call. After each change, persist writes both lists back in full. Edits swap in copies of
 * elements rather than mutating them, so snapshot readers see a new value. Deletion only stamps
 * deletedAt. Reads skip trashed entries, and onTop and all order events for display by state and
 * start day.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

//  Общий источник [BigEvent] и их заметок в памяти. Загружается один раз
//  из [EventStore]; каждое изменение сразу сохраняется обратно.
object EventRepo {
    /**
     * The file is read only once per process, because nothing sets this back to false.
     */
    private var loaded = false
    val events: SnapshotStateList<BigEvent> = mutableStateListOf<BigEvent>()
    val notes: SnapshotStateList<EventNote> = mutableStateListOf<EventNote>()

    fun ensure(ctx: Context) {
        if (loaded) return
        val d = EventStore.load(ctx)
        // Clearing first keeps the lists from doubling if they already held items.
        events.clear(); events.addAll(d.events)
        notes.clear(); notes.addAll(d.notes)
        loaded = true
    }

    /**
     * Writes trashed entries too, so soft-deleted items stay in the file.
     */
    private fun persist(ctx: Context) =
        EventStore.save(ctx, EventData(events.toList(), notes.toList()))

    /**
     * Returns null for an unknown id and also for a trashed event.
     */
    fun event(id: String): BigEvent? = events.firstOrNull { it.id == id && it.deletedAt == 0L }

    fun add(ctx: Context, title: String, from: LocalDate, to: LocalDate, level: String, goal: String?): BigEvent {
        ensure(ctx)
        // If to is before from, the end day becomes from, so a range never runs backwards. Days
        // are stored as LocalDate strings, and a goal that is blank after trimming becomes null.
        val e = BigEvent(
            UUID.randomUUID().toString(),
            title.trim(),
            from.toString(),
            maxOf(to, from).toString(),
            level,
            goal?.trim()?.takeIf { it.isNotBlank() },
        )
        events.add(e); persist(ctx)
        return e
    }

    fun replace(ctx: Context, e: BigEvent) {
        val i = events.indexOfFirst { it.id == e.id }
        // Matches by id even among trashed events. An unknown id changes and saves nothing.
        if (i < 0) return
        events[i] = e
        persist(ctx)
    }

    /**
     * The current time in millis marks the close. A blank result is stored as null.
     */
    fun close(ctx: Context, e: BigEvent, result: String?) =
        replace(ctx, e.copy(closedAt = System.currentTimeMillis(), result = result?.trim()?.takeIf { it.isNotBlank() }))

    /**
     * Setting closedAt back to 0 and result to null undoes close.
     */
    fun reopen(ctx: Context, e: BigEvent) = replace(ctx, e.copy(closedAt = 0, result = null))

    fun trash(ctx: Context, e: BigEvent) = replace(ctx, e.copy(deletedAt = System.currentTimeMillis()))

    fun setAi(ctx: Context, e: BigEvent, text: String) =
        replace(ctx, e.copy(aiText = text, aiAt = System.currentTimeMillis()))

    fun notesOf(eventId: String): List<EventNote> =
        notes.filter { it.eventId == eventId && it.deletedAt == 0L }.sortedByDescending { it.at }

    fun addNote(ctx: Context, eventId: String, text: String): EventNote? {
        val t = text.trim()
        // Blank text returns null before any load or save.
        if (t.isBlank()) return null
        ensure(ctx)
        val n = EventNote(UUID.randomUUID().toString(), eventId, System.currentTimeMillis(), t)
        notes.add(n); persist(ctx)
        return n
    }

    fun trashNote(ctx: Context, n: EventNote) {
        val i = notes.indexOfFirst { it.id == n.id }
        if (i < 0) return
        // The note stays in the list and in the file, and notesOf filters it out.
        notes[i] = n.copy(deletedAt = System.currentTimeMillis())
        persist(ctx)
    }

    /** Активные события для верха экрана: идущие, просроченные и те,
     * что начнутся не позже чем через `soonDays` дней. Идущие —
     * спереди, дальше — по старту. */
    fun onTop(day: LocalDate = LocalDate.now(), soonDays: Long = 3): List<BigEvent> =
        events.filter { it.active }
            .filter {
                when (it.state(day)) {
                    ST_RUNNING, ST_OVERDUE -> true
                    // A SOON event passes only if its start is at most soonDays away. With day as
                    // the 1st and soonDays 3, a start on the 4th gives 3 and passes, while the 5th
                    // gives 4 and fails. In the sort that follows, false orders before true, so
                    // running events lead.
                    ST_SOON -> ChronoUnit.DAYS.between(day, it.fromDay()) <= soonDays
                    else -> false
                }
            }
            .sortedWith(compareBy({ it.state(day) != ST_RUNNING }, { it.fromDay() }))

    /** Всё, кроме мусора: сначала незакрытые, среди них идущие, дальше — по старту. */
    fun all(day: LocalDate = LocalDate.now()): List<BigEvent> =
        events.filter { it.deletedAt == 0L }.sortedWith(
            compareBy({ it.closedAt != 0L }, { it.state(day) != ST_RUNNING }, { it.fromDay() })
        )
}
