package app.normetor.data.model

import java.io.Serializable

/** User account / subscription information. */
data class AccountInfo(
    val username: String,
    val status: String,
    val expDate: Long?,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    val createdAt: Long?,
    val allowedOutputFormats: List<String>,
    val serverUrl: String,
    val serverPort: String,
    val httpsPort: String,
    val serverProtocol: String,
    val timezone: String,
    val timestampNow: Long?,
    val timeNow: String
) : Serializable
