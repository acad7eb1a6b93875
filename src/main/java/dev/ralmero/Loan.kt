/*
 * Describes a loan by monthlyKop, payment day, remaining leftKop, optional untilDay and linked
 * taskId, and converts it to and from a JSONObject. toJson writes the nullable fields as
 * JSONObject.NULL, and fromJson reads them back with isNull, so they come back as null and not as
 * strings.
 */
package dev.ralmero

import org.json.JSONObject

// Кредит: ежемесячный платёж и остаток долга.

data class Loan(
    val id: String,
    val title: String,
    val monthlyKop: Long,
    val day: Int,                    // день списания в месяце
    val leftKop: Long = 0L,          // сколько ещё нужно выплатить
    val untilDay: String? = null,
    val taskId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** > 0 — погашен. */
    val closedAt: Long = 0L
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("monthlyKop", monthlyKop)
        .put("day", day).put("leftKop", leftKop)
        .put("untilDay", untilDay ?: JSONObject.NULL)
        .put("taskId", taskId ?: JSONObject.NULL)
        .put("createdAt", createdAt).put("closedAt", closedAt)

    companion object {
        // A missing day defaults to 1 and a missing closedAt to 0, meaning not paid off;
        // monthlyKop, leftKop and createdAt fall back to 0. An empty object therefore yields a
        // Loan with an empty id and title, not null, while any exception during construction
        // returns null.
        fun fromJson(o: JSONObject): Loan? = try {
            Loan(
                id = o.optString("id"), title = o.optString("title"),
                monthlyKop = o.optLong("monthlyKop"), day = o.optInt("day", 1),
                leftKop = o.optLong("leftKop"),
                untilDay = if (o.isNull("untilDay")) null else o.optString("untilDay"),
                taskId = if (o.isNull("taskId")) null else o.optString("taskId"),
                createdAt = o.optLong("createdAt"),
                closedAt = o.optLong("closedAt", 0L)   // нет поля — не погашен
            )
        } catch (e: Exception) {
            null
        }
    }
}
