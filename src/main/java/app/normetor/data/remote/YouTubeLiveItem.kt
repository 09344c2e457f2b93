package app.normetor.data.remote

/**
 * Um canal do YouTube ao vivo agora. [thumb] é a capa informada ou, na falta dela,
 * a miniatura ao vivo padrão do vídeo [videoId].
 */
data class YouTubeLiveItem(
    val name: String,
    val segment: String,
    val videoId: String,
    val title: String,
    val embeddable: Boolean,
    val thumb: String,
)
