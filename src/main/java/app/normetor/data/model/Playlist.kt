/*
 * Holds one playlist source's settings: its type, address, credentials and guide URL, kept
 * together in a Serializable value.
 */
package app.normetor.data.model

import java.io.Serializable

/**
 * id defaults to 0, and createdAt takes the clock time at which this instance is built.
 */
data class Playlist(
    val id: Long = 0,
    val name: String,
    val type: PlaylistType,
    val url: String,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val isProtected: Boolean = false
) : Serializable {
    /** The URL without trailing slashes. */
    val baseUrl: String get() = url.trimEnd('/')
}
