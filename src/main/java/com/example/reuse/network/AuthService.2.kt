package com.example.reuse.network

import org.json.JSONArray
import org.json.JSONObject

// ─── Strict JSON helpers ───────────────────────────────────────────────────

/** JSONObject.opt() returns JSONObject.NULL for null values — useless for
 *  distinguishing "absent" vs "null". These helpers treat NULL as absent. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").takeIf { it.isNotEmpty() }

/**
 * A present but non-numeric value still yields a result here, not null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key)

/**
 * A present but non-numeric value yields 0 here, not null.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (!has(key) || isNull(key)) null else optInt(key)

/** Convert a JSONObject to a regular Map. */
private fun JSONObject.toMap(): Map<String, Any?> {
    // Keys whose value is JSON null are kept, mapped to Kotlin null.
    val out = mutableMapOf<String, Any?>()
    keys().forEach { k ->
        out[k] = when (val v = get(k)) {
            JSONObject.NULL -> null
            is JSONObject -> v.toMap()
            is JSONArray -> (0 until v.length()).map { i ->
                when (val item = v.get(i)) {
                    is JSONObject -> item.toMap()
                    // Null array slots stay as null so indexes match the source array.
                    JSONObject.NULL -> null
                    else -> item
                }
            }
            else -> v
        }
    }
    return out
}
