package dev.ralmero

//  БОЛЬШИЕ СОБЫТИЯ
//  Состояние события — не поле, а функция от дня (`BigEvent.state(day)`):
//  время всегда смотрится снаружи, а не лежит в данных.
const val ST_SOON = "soon"
/**
 * Results of BigEvent.state(day); EventRepo compares them by equality to filter and sort.
 */
const val ST_OVERDUE = "overdue"
const val ST_RUNNING = "running"
const val ST_CLOSED = "closed"
const val ST_GONE = "gone"

/** Версия JSON для [EventStore]. */
const val EVENT_SCHEMA = 1
