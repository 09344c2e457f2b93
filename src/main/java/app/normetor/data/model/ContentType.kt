package app.normetor.data.model

/** Types of catalog content supported by the app. */
enum class ContentType { LIVE, MOVIE, SERIES }
