package app.normetor.update

import com.google.gson.JsonParser
import java.util.Locale

/**
 * Metadado do canal de atualizações, lido de um JSON.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    /** URL do APK. */
    val url: String,
    /** Hex minúsculo, 64 caracteres. */
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
) {
    /** Verdadeiro só quando esta versionCode é maior que a instalada. */
    fun isNewerThan(installedVersionCode: Int): Boolean = versionCode > installedVersionCode

    /** Nome local do APK baixado. */
    val fileName: String get() = "stv-streaming-$versionName-$versionCode.apk"

    companion object {
        /**
         * Null em JSON ruim, sem versionCode, com [url] vazio ou com [sha256] que não
         * tenha 64 caracteres.
         */
        fun parse(json: String): UpdateInfo? = runCatching {
            // runCatching is inline, so each return null below exits parse directly; any Gson
            // exception also ends as null.
            val o = JsonParser.parseString(json).asJsonObject
            fun str(key: String): String? = o.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            // A non-numeric versionCode throws and ends as null.
            val code = o.get("versionCode")?.takeIf { it.isJsonPrimitive }?.asInt ?: return null
            val url = str("url")?.trim().orEmpty()
            if (url.isEmpty()) return null
            // Locale.ROOT keeps lowercasing independent of the device locale.
            val sha = str("sha256")?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (sha.length != 64) return null
            // Missing versionName falls back to the code, missing sizeBytes to -1, missing notes
            // to empty.
            UpdateInfo(
                versionCode = code,
                versionName = str("versionName") ?: code.toString(),
                url = url,
                sha256 = sha,
                sizeBytes = o.get("sizeBytes")?.takeIf { it.isJsonPrimitive }?.asLong ?: -1L,
                notes = str("notes").orEmpty(),
            )
        }.getOrNull()
    }
}
