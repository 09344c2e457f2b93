/*
 * Holds one live channel's number, name, category, guide id, archive flag and duration, and its
 * directSource and directUrl (both default to empty), as an immutable, Java-serializable value.
 */
package app.normetor.data.model

import java.io.Serializable

data class LiveChannel(
    val streamId: String,
    val num: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val epgChannelId: String,
    val tvArchive: Boolean,
    val tvArchiveDuration: Int,
    val directSource: String = "",
    val directUrl: String = ""
) : Serializable
