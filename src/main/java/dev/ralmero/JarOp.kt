/*
 * A JarOp records an amount kop tied to a jar through jarId, with a timestamp and an optional
 * note, and converts to and from a JSONObject.
 */
package dev.ralmero

import org.json.JSONObject

data class JarOp(
    val id: String,
    val jarId: String,
    val kop: Long,
    val at: Long = System.currentTimeMillis(),
    val note: String? = null
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("jarId", jarId).put("kop", kop).put("at", at)
        .put("note", note ?: JSONObject.NULL)

    companion object {
        // isNull is true for an absent key as well as for JSON null, so either gives a null note;
        // a missing at becomes 0 rather than the current time.
        fun fromJson(o: JSONObject): JarOp? = try {
            JarOp(
                id = o.optString("id"), jarId = o.optString("jarId"),
                kop = o.optLong("kop"), at = o.optLong("at"),
                note = if (o.isNull("note")) null else o.optString("note")
            )
        } catch (e: Exception) {
            null
        }
    }
}
