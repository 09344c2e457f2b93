/*
 * Checks CacheManager's cleanup rules on real files in a JUnit temporary folder. Each test builds
 * a cache tree and a snapshot folder with files of chosen size and age, runs maintenance or image
 * trimming at a fixed time, and then asserts which files survive and what counts come back. Ages
 * are set through lastModified against the same now that is passed to the manager, so each
 * threshold is tested exactly.
 */
package app.normetor.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CacheManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Captured once per test instance and passed to the manager, so file ages and cutoffs are
     * measured against the same clock.
     */
    private val now = System.currentTimeMillis()
    private val day = 24 * 3_600_000L

    /**
     * Creates the parent folders, writes that many zero bytes and back-dates lastModified by
     * ageMs, then returns the File.
     */
    private fun file(dir: File, name: String, bytes: Int, ageMs: Long) = File(dir, name).apply {
        parentFile.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(now - ageMs)
    }

    /** Old .tmp and tmp folders, posters past 30 days, the HTTP cache and old loose files go; snapshots stay. */
    @Test fun maintenanceRemovesWhatTheRulesName() {
        val cache = tmp.newFolder("cache"); val snaps = tmp.newFolder("catalog")
        // These two files are 61 and 59 minutes old, one on each side of an hour, so the first
        // .tmp goes and the second stays.
        val oldTmp = file(cache, "images/x.tmp", 10, 61 * 60_000L)
        val newTmp = file(cache, "y.tmp", 10, 59 * 60_000L)
        val tmpDir = file(cache, "a/tmp/part", 10, 0)
        val oldPoster = file(cache, "images/old", 10, 31 * day)
        val poster = file(cache, "images/new", 10, day)
        val http = file(cache, "http/journal", 10, 0)
        val loose = file(cache, "loose.bin", 10, 31 * day)
        val snap = file(snaps, "1.snap", 10, 40 * day)
        val snapTmp = file(snaps, "1.snap.tmp", 10, 2 * 3_600_000L)
        // Six deletions are expected: oldTmp, the file in the tmp folder, oldPoster, http, loose
        // and snapTmp. The 40-day snapshot stays even though it is older than the deleted 31-day
        // poster.
        val r = CacheManager(cache, snaps).runMaintenance(now)
        listOf(oldTmp, tmpDir, oldPoster, http, loose, snapTmp).forEach { assertFalse(it.path, it.exists()) }
        listOf(newTmp, poster, snap).forEach { assertTrue(it.path, it.exists()) }
        assertEquals(6, r.deletedFiles); assertEquals(null, r.error)
    }

    /** Over the size limit, the oldest posters go first until the rest fits. */
    @Test fun imagesOverLimitLoseTheOldestFirst() {
        val cm = CacheManager(tmp.newFolder("cache"), tmp.newFolder("catalog"))
        // Creates posters p3, p2 and p1 of 100 bytes each, aged 3, 2 and 1 days. Destructuring
        // makes a the oldest.
        val (a, b, c) = listOf(3, 2, 1).map { file(cm.imagesDir, "p$it", 100, it * day) }
        // The posters total 300 bytes against a 150 limit. Deleting p3 leaves 200, still over, and
        // deleting p2 leaves 100, which fits, so the result is 2 files and 200 bytes.
        assertEquals(2 to 200L, cm.trimImages(limit = 150, maxAge = 30 * day, now = now))
        assertFalse(a.exists()); assertFalse(b.exists()); assertTrue(c.exists())
    }
}
