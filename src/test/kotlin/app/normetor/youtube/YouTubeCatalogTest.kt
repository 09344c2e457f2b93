/*
 * Tests the parsing of the YouTube live and VOD catalogs from JSON built in the test, the lookup
 * of video ids from youtube: URLs, and how a catalog saved in the app's files directory merges
 * into ContentRepository. VOD_JSON holds one movie channel, one series channel and one empty
 * channel, and is shared by the VOD parsing and saved-catalog tests.
 */
package app.normetor.youtube

import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.YouTubeLive
import app.normetor.data.remote.YouTubeVod
import app.normetor.data.repo.ContentRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Catálogos do YouTube lidos de JSON montado aqui (as URLs fixas dos catálogos não são chamadas). */
@RunWith(RobolectricTestRunner::class)
class YouTubeCatalogTest {

    @Test
    fun liveKeepsOnlyLiveItemsWithValidIds() {
        // C is not live, D has no aoVivo flag, E's id is 5 characters and F's is 13; only the
        // 11-character ids marked live are kept.
        val items = YouTubeLive.parse("""{"canais":[
            {"nome":"A","segmento":"Notícias","videoId":"LLLLLLLLLL1","aoVivo":true,"titulo":"Jornal"},
            {"nome":"B","videoId":"LLLLLLLLLL2","aoVivo":true,"embed":false,"capa":"http://127.0.0.1/b.jpg"},
            {"nome":"C","videoId":"LLLLLLLLLL3","aoVivo":false},
            {"nome":"D","videoId":"LLLLLLLLLL4"},
            {"nome":"E","videoId":"curto","aoVivo":true},
            {"nome":"F","videoId":"LLLLLLLLLL123","aoVivo":true}]}""")
        assertEquals(listOf("A", "B"), items.map { it.name })
        val (a, b) = items
        // Without capa the thumbnail is built from the video id; with no embed field the item
        // counts as embeddable.
        assertEquals("https://i.ytimg.com/vi/LLLLLLLLLL1/hqdefault_live.jpg", a.thumb)
        assertTrue(a.embeddable)
        assertEquals("Jornal", a.title)
        assertEquals("http://127.0.0.1/b.jpg", b.thumb)
        assertFalse(b.embeddable)
        // Input that is not JSON gives an empty list instead of an exception.
        assertTrue(YouTubeLive.parse("<html>").isEmpty())
    }

    @Test
    fun vodSplitsMoviesByAreaAndSeriesIntoYearSeasons() {
        val cat = YouTubeVod.parse(VOD_JSON)
        // The short id and the empty title are dropped, leaving a single movie.
        val m = cat.movies.single()
        assertEquals("yt:AAAAAAAAAA1", m.streamId)
        assertEquals("youtube:AAAAAAAAAA1", m.directUrl)
        assertEquals("https://i.ytimg.com/vi/AAAAAAAAAA1/hqdefault.jpg", m.icon)
        assertEquals(listOf("yt:filmes:Clássicos"), cat.movieCategories.map { it.id })
        assertEquals(m.categoryId, cat.movieCategories[0].id)
        // duracao 3725 seconds is 1 h 2 min 5 s, shown as 1h02 after the channel name.
        assertEquals("Filme completo do canal Cine no YouTube · 1h02", cat.moviePlot(m.streamId))

        val s = cat.series.single()   // the channel without valid videos is dropped
        assertEquals("yt:c2", s.seriesId)
        // A channel with no area becomes a series under the YouTube series category.
        assertEquals("yt:series:YouTube", s.categoryId)
        assertTrue(s.plot.endsWith("Classificação: 12 anos."))
        val seasons = cat.details(s).seasons
        // Seasons are upload years, newest first: 1710000000 falls in 2024 and 1690000000 in 2023.
        assertEquals(listOf(2024, 2023), seasons.map { it.number })
        val ep = seasons[0].episodes.single()
        assertEquals("youtube:BBBBBBBBBB2", ep.directUrl)
        // Numbered 2 although it is its season's only episode, so episode numbers do not restart
        // per season.
        assertEquals(2, ep.episodeNum)
        assertEquals("BBBBBBBBBB2", YouTubeVod.videoId(ep.directUrl))
        // A youtube: URL whose id is not 11 characters, or any URL without that prefix, gives
        // null.
        assertNull(YouTubeVod.videoId("youtube:abc"))
        assertNull(YouTubeVod.videoId("http://127.0.0.1/x.mp4"))
    }

    /** The saved copy is what Home and the repository start from; an empty one counts as none. */
    @Test
    fun savedCatalogMergesIntoRepository() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "youtube-vod.json")
        // A saved catalog whose only video has an invalid id yields nothing, so cached() returns
        // null as if no file existed.
        file.writeText("""{"canais":[{"id":"c9","nome":"Vazio","videos":[{"id":"x","titulo":"y"}]}]}""")
        assertNull(YouTubeVod.cached(app))
        file.writeText(VOD_JSON)
        val cat = YouTubeVod.cached(app)!!

        // An empty xtream snapshot is applied first, so after applyYouTube the repository holds
        // only the YouTube items.
        ContentRepository.applySnapshot(Playlist(id = 1, name = "t", type = PlaylistType.XTREAM, url = "http://127.0.0.1:9"),
            CatalogSnapshot(savedAt = 0, account = null, liveCategories = emptyList(), movieCategories = emptyList(),
                seriesCategories = emptyList(), live = emptyList(), movies = emptyList(), series = emptyList(), m3uEntries = emptyList()))
        ContentRepository.applyYouTube(cat)
        assertEquals(listOf("yt:AAAAAAAAAA1"), ContentRepository.movies.map { it.streamId })
        assertEquals(1, ContentRepository.movieCategories.size)
        val s = ContentRepository.seriesById("yt:c2")!!
        assertEquals(2, ContentRepository.seriesDetails(s).seasons.size)
        assertEquals(cat.moviePlot("yt:AAAAAAAAAA1"), ContentRepository.youTubeMoviePlot("yt:AAAAAAAAAA1"))
    }

    /**
     * c1 has the Filmes area and becomes movies, c2 has no area and becomes a series, and c3 has
     * no videos and is dropped.
     */
    companion object {
        // 1690000000 = jul/2023, 1710000000 = mar/2024.
        val VOD_JSON = """{"canais":[
            {"id":"c1","nome":"Cine","categoria":"Clássicos","area":"Filmes","videos":[
                {"id":"AAAAAAAAAA1","titulo":"Filme Um","data":"1700000000","duracao":"3725"},
                {"id":"curto","titulo":"Inválido"},
                {"id":"AAAAAAAAAA2","titulo":""}]},
            {"id":"c2","nome":"Canal","classificacao":"12","capa":"http://127.0.0.1:9/c.jpg","videos":[
                {"id":"BBBBBBBBBB1","titulo":"Ep 2023","data":"1690000000"},
                {"id":"BBBBBBBBBB2","titulo":"Ep 2024","data":"1710000000"}]},
            {"id":"c3","nome":"Sem vídeos","videos":[]}]}"""
    }
}
