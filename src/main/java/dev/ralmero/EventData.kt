package dev.ralmero

/** Снимок больших событий с хвостовыми заметками. */
class EventData(val events: List<BigEvent> = emptyList(), val notes: List<EventNote> = emptyList())
