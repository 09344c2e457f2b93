package app.normetor.data.model

import java.io.Serializable

/** A category (group of channels / movies / series). */
data class Category(
    val id: String,
    val name: String,
    val type: ContentType,
    val parentId: String = "0"
) : Serializable
