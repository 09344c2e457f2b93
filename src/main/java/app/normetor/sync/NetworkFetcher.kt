package app.normetor.sync

import app.normetor.data.model.AccountInfo
import app.normetor.data.model.ContentType
import app.normetor.data.model.Playlist
import app.normetor.data.remote.HttpClientFactory
import app.normetor.data.remote.XtreamApi
import app.normetor.data.remote.XtreamException
import app.normetor.util.AppLog

import okhttp3.Request

/**
 * Fonte remota real do [SyncEngine]: Xtream via [XtreamApi] e M3U por download
 * direto, com If-None-Match para aproveitar a versão já conhecida.
 */
class NetworkFetcher : SyncEngine.Fetcher {

    override fun login(p: Playlist): AccountInfo = XtreamApi(p).login()

    override fun categories(p: Playlist, type: ContentType): SyncEngine.Raw =
        SyncEngine.Raw(XtreamApi(p).rawCategories(type))

    override fun live(p: Playlist): SyncEngine.Raw = SyncEngine.Raw(XtreamApi(p).rawLiveStreams())

    override fun movies(p: Playlist): SyncEngine.Raw = SyncEngine.Raw(XtreamApi(p).rawMovies())

    override fun series(p: Playlist): SyncEngine.Raw = SyncEngine.Raw(XtreamApi(p).rawSeries())

    /** 304 devolve corpo vazio com a tag conhecida; 200 devolve o corpo e o ETag novo. */
    override fun m3u(p: Playlist, knownTag: String?): SyncEngine.Raw {
        AppLog.d("Sync", "GET ${AppLog.redact(p.url)}")
        val b = Request.Builder().url(p.url)
        if (knownTag != null) b.header("If-None-Match", knownTag)
        HttpClientFactory.client.newCall(b.build()).execute().use { resp ->
            if (resp.code == 304) return SyncEngine.Raw("", knownTag)
            if (!resp.isSuccessful) throw XtreamException("HTTP ${resp.code} em ${AppLog.redact(p.url)}")
            return SyncEngine.Raw(resp.body?.string() ?: "", resp.header("ETag"))
        }
    }
}
