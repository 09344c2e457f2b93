/*
 * Marks one content item, found by its type and id, as a favorite within one playlist.
 */
package app.normetor.data.model

data class Favorite(
    val playlistId: Long,
    val type: ContentType,
    val contentId: String
)
