/*
 * Lists the two kinds that a playlist's type field can take.
 */
package app.normetor.data.model

enum class PlaylistType { XTREAM, M3U }
