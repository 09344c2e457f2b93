package app.normetor.data.local

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Preferências do app sobre SharedPreferences; uma instância por processo ([get]).
 * Cada propriedade lê e grava direto no arquivo de preferências.
 */
class Settings private constructor(private val prefs: SharedPreferences) {

    /** Playlist em uso (-1 = nenhuma). */
    var currentPlaylistId by long("current_playlist_id", -1L)

    /** A playlist padrão já foi criada uma vez (não recriar se o usuário apagar). */
    var defaultPlaylistSeeded by bool("default_playlist_seeded", false)

    var lastMaintenanceRun by long("last_maintenance_run", 0L)
    var lastSyncCheck by long("last_sync_check", 0L)
    var lastEpgRefresh by long("last_epg_refresh", 0L)

    /** Sincronizar só em rede não tarifada. */
    var syncWifiOnly by bool("sync_wifi_only", false)

    /** Período de atualização: 0 = 6 h, 1 = 20 h, 2 = 40 h (ver SyncPolicy). */
    var updatePeriod by int("update_period", 1)

    var showEpgInList by bool("show_epg_in_list", true)
    var timeFormat24h by bool("time_format_24h", true)

    var liveCategoryPos by int("live_category_pos", 0)
    var liveChannelId by string("live_channel_id", "")
    var liveSort by int("live_sort", 0)

    /** Formato dos canais ao vivo: "ts" ou "m3u8". */
    var liveStreamFormat by string("live_stream_format", "ts")

    var vodSort by int("vod_sort", 0)
    var seriesSort by int("series_sort", 0)

    /** Última temporada aberta de uma série (posição na lista). */
    fun lastSeason(seriesId: String): Int = prefs.getInt("last_season_$seriesId", 0)

    fun setLastSeason(seriesId: String, pos: Int) {
        prefs.edit().putInt("last_season_$seriesId", pos).apply()
    }

    var autoPlayNextEpisode by bool("auto_play_next_episode", true)

    /** Pacote do player externo ("" = player interno). */
    var externalPlayerPackage by string("external_player_package", "")

    /** YouTube: 0 automático, 1 no app, 2 app do YouTube. */
    var youTubePlayer by int("youtube_player", 0)

    /** Buffer: 0 rápido, 1 estável, 2 máximo. */
    var bufferLevel by int("buffer_level", 1)

    /** Buffer do player em ms, conforme [bufferLevel]. */
    val bufferMs: Int
        get() = when (bufferLevel) {
            0 -> 1500
            2 -> 10000
            else -> 4000
        }

    var subtitlesEnabled by bool("subtitles_enabled", true)

    /** Tamanho da legenda em sp (10..60). */
    var subtitleSizeSp by int("subtitle_size_sp", 20)

    /** Cores da legenda (ARGB). */
    var subtitleColor by int("subtitle_color", Color.WHITE)
    var subtitleBackground by int("subtitle_background", Color.TRANSPARENT)

    /** PIN do controle dos pais. */
    var pin by string("pin", "0000")

    fun checkPin(pin: String): Boolean = pin == this.pin

    private fun bool(key: String, def: Boolean) = pref(
        { prefs.getBoolean(key, def) }, { prefs.edit().putBoolean(key, it).apply() })

    private fun int(key: String, def: Int) = pref(
        { prefs.getInt(key, def) }, { prefs.edit().putInt(key, it).apply() })

    private fun long(key: String, def: Long) = pref(
        { prefs.getLong(key, def) }, { prefs.edit().putLong(key, it).apply() })

    private fun string(key: String, def: String) = pref(
        { prefs.getString(key, def) ?: def }, { prefs.edit().putString(key, it).apply() })

    private fun <T> pref(read: () -> T, write: (T) -> Unit) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)
    }

    companion object {
        @Volatile private var instance: Settings? = null

        fun get(ctx: Context): Settings = instance ?: synchronized(this) {
            instance ?: Settings(
                ctx.applicationContext.getSharedPreferences("stv_settings", Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}
