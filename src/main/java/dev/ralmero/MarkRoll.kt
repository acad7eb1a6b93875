/*
 * Holds a count and sum for one day and refId, stored in the ledger as a record tagged t = "r"
 * that load collects into a list without merging.
 */
package dev.ralmero

import org.json.JSONObject

data class MarkRoll(
    val day: String,
    val refId: String,
    val count: Int,
    val sum: Double,
    val unit: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("t", "r").put("day", day).put("refId", refId)
        .put("count", count).put("sum", sum)
        .put("unit", unit ?: JSONObject.NULL)

    companion object {
        // A missing sum falls back to 0.0 and a missing count to 0.
        fun fromJson(o: JSONObject) = MarkRoll(
            day = o.optString("day"),
            refId = o.optString("refId"),
            count = o.optInt("count"),
            sum = o.optDouble("sum", 0.0),
            unit = if (o.isNull("unit")) null else o.optString("unit"),
        )
    }
}
