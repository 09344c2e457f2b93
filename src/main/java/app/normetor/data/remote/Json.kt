/*
 * Reads fields from Gson trees without throwing on a mismatched type. Each scalar reader checks
 * for a missing key or JSON null, then converts through the primitive's string form, so 5, "5" and
 * " 5 " read alike. Container readers turn arrays, objects or lone values into lists and return an
 * empty list or null instead of failing. The readers are extension members of the object, so
 * callers bring them into scope, for example with with(Json).
 */
package app.normetor.data.remote

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Tolerant JSON helpers. A field can be a number, a numeric string, "", or null;
 * these readers never throw on a wrong type — they fall back to a default.
 */
object Json {

    /**
     * Unlike the readers, this throws Gson's JsonSyntaxException on malformed text.
     */
    fun parse(text: String): JsonElement = JsonParser.parseString(text)

    // ---- scalar readers --------------------------------------------------------
    fun JsonObject.str(key: String, default: String = ""): String {
        val e = get(key) ?: return default
        if (e.isJsonNull) return default
        // An array or object comes back as its JSON text, e.g. {"a":1} gives the string {"a":1}.
        if (!e.isJsonPrimitive) return e.toString()
        return e.asJsonPrimitive.asString
    }

    fun JsonObject.int(key: String, default: Int = 0): Int {
        val e = get(key) ?: return default
        if (e.isJsonNull) return default
        if (e.isJsonPrimitive) {
            val s = e.asString.trim()
            // Going through Double means "12.7" reads as 12 (the fraction is truncated) and " 3 "
            // as 3, while a non-numeric string such as "abc" gives the default.
            s.toDoubleOrNull()?.let { return it.toInt() }
        }
        return default
    }

    fun JsonObject.long(key: String, default: Long = 0L): Long {
        val e = get(key) ?: return default
        if (e.isJsonNull) return default
        if (e.isJsonPrimitive) {
            val s = e.asString.trim()
            s.toDoubleOrNull()?.let { return it.toLong() }
        }
        return default
    }

    fun JsonObject.double(key: String, default: Double = 0.0): Double {
        val e = get(key) ?: return default
        // JSON null and containers fail isJsonPrimitive and so give the default.
        if (e.isJsonPrimitive) return e.asString.trim().toDoubleOrNull() ?: default
        return default
    }

    fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
        val e = get(key) ?: return default
        if (!e.isJsonPrimitive) return default
        val s = e.asString.trim().lowercase(Locale.ROOT)
        // Only 1, true and yes (in any case) give true; any other primitive, such as "no" or "",
        // gives false rather than the default.
        return when (s) { "1", "true", "yes" -> true; else -> false }
    }

    // ---- containers ------------------------------------------------------------
    fun JsonObject.obj(key: String): JsonObject? {
        val e = get(key) ?: return null
        return if (e.isJsonObject) e.asJsonObject else null
    }

    fun JsonObject.arr(key: String): List<JsonElement> {
        val e = get(key) ?: return emptyList()
        return elementsOf(e)
    }

    /** The elements of an array, or the values of an object. */
    fun elementsOf(e: JsonElement?): List<JsonElement> {
        if (e == null || e.isJsonNull) return emptyList()
        return when {
            e.isJsonArray -> e.asJsonArray.toList()
            // Keys are dropped; values keep the object's entry order.
            e.isJsonObject -> e.asJsonObject.entrySet().map { it.value }
            else -> emptyList()
        }
    }

    fun JsonObject.strList(key: String): List<String> {
        val e = get(key) ?: return emptyList()
        return when {
            // Non-primitive items, including nulls, are skipped; numbers come back in their string
            // form.
            e.isJsonArray -> e.asJsonArray.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
            // A single non-blank scalar becomes a one-item list.
            e.isJsonPrimitive -> listOf(e.asString).filter { it.isNotBlank() }
            else -> emptyList()
        }
    }

    fun JsonArray.objects(): List<JsonObject> =
        this.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
}
