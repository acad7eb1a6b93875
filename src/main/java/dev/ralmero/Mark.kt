/*
 * Holds one ledger entry and converts it to and from a JSONObject tagged t = "m", which
 * MarksStore.load treats as an insert or replace keyed by id.
 */
package dev.ralmero

import org.json.JSONObject

data class Mark(
    val id: String,
    val refType: String,
    val refId: String,
    val at: Long,
    val plannedAt: Long? = null,
    val value: Double? = null,
    val unit: String? = null,
    val note: String? = null,
) {
    /**
     * Absent optional fields are written as JSONObject.NULL instead of being left out, so fromJson
     * can map them back to null through isNull.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("t", "m").put("id", id).put("refType", refType).put("refId", refId)
        .put("at", at)
        .put("plannedAt", plannedAt ?: JSONObject.NULL)
        .put("value", value ?: JSONObject.NULL)
        .put("unit", unit ?: JSONObject.NULL)
        .put("note", note ?: JSONObject.NULL)

    companion object {
        // A missing required key reads back as an empty string or 0. Because isNull is also true
        // for an absent key, a missing optional key reads back as null.
        fun fromJson(o: JSONObject) = Mark(
            id = o.optString("id"),
            refType = o.optString("refType"),
            refId = o.optString("refId"),
            at = o.optLong("at"),
            plannedAt = if (o.isNull("plannedAt")) null else o.optLong("plannedAt"),
            value = if (o.isNull("value")) null else o.optDouble("value"),
            unit = if (o.isNull("unit")) null else o.optString("unit"),
            note = if (o.isNull("note")) null else o.optString("note"),
        )
    }
}
