/*
 * Caps request and response bodies at 512 KiB and holds one shared OkHttp client with fixed
 * timeouts and no response cache. encodeJSONBody turns a Map or a JSONObject into UTF-8 JSON
 * bytes, then runs enforceTX before returning them. For a Map, nested maps, collections and
 * scalars are converted recursively. enforceRX checks received bytes against the same cap. Both
 * checks throw a LimitError subclass whose message gives the size in whole KB.
 */
package com.example.reuse.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

object NetworkBudget {
    /**
     * 512 * 1024 = 524288 bytes; a body of exactly this size passes, since both checks use >.
     */
    const val maxBytes: Int = 512 * 1024

    sealed class LimitError(message: String) : Exception(message) {
        /**
         * n / 1024 is integer division, so 600000 bytes is reported as 585 KB.
         */
        class TxTooLarge(n: Int) : LimitError("Upload zu groß (${n / 1024} KB). Max. 512 KB.")
        class RxTooLarge(n: Int) : LimitError("Download zu groß (${n / 1024} KB). Max. 512 KB.")
    }

    @Throws(LimitError::class)
    fun enforceTX(data: ByteArray) { if (data.size > maxBytes) throw LimitError.TxTooLarge(data.size) }
    @Throws(LimitError::class)
    fun enforceRX(data: ByteArray) { if (data.size > maxBytes) throw LimitError.RxTooLarge(data.size) }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .cache(null) // no disk caching
        .build()

    /** Serialize a Map body to JSON bytes and enforce the TX budget. */
    @Throws(LimitError::class)
    fun encodeJSONBody(body: Map<String, Any?>): ByteArray {
        val json = mapToJSONObject(body).toString()
        val bytes = json.toByteArray(Charsets.UTF_8)
        enforceTX(bytes)
        return bytes
    }

    @Throws(LimitError::class)
    fun encodeJSONBody(body: JSONObject): ByteArray {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        enforceTX(bytes)
        return bytes
    }

    private fun mapToJSONObject(body: Map<*, *>): JSONObject {
        val obj = JSONObject()
        for ((k, v) in body) {
            // Non-String keys and null values are dropped, so a null map entry is left out rather
            // than written as JSON null.
            if (k !is String || v == null) continue
            obj.put(k, toJsonValue(v))
        }
        return obj
    }

    /**
     * Types not listed, such as Short or BigDecimal, become a Double if they are Numbers and
     * otherwise their toString() text.
     */
    private fun toJsonValue(v: Any?): Any? = when (v) {
        is JSONObject, is JSONArray -> v
        is Map<*, *> -> mapToJSONObject(v)
        is Collection<*> -> JSONArray().apply {
            for (item in v) when (item) {
                // Inside collections null is kept as JSONObject.NULL, so array positions stay in
                // step with the source list.
                null -> put(JSONObject.NULL)
                else -> put(toJsonValue(item))
            }
        }
        is Boolean, is Int, is Long, is Double, is Float, is String -> v
        is Number -> v.toDouble()
        else -> v.toString()
    }
}
