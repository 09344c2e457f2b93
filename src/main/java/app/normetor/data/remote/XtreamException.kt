/*
 * An IOException subtype carrying a message and an optional underlying cause.
 */
package app.normetor.data.remote

import java.io.IOException

class XtreamException(message: String, cause: Throwable? = null) : IOException(message, cause)
