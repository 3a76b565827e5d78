/*
 * Tests of downloading a catalog's offline copy: the ActivityDownload screen, and below it the two
 * tasks it runs, GenerateManifestTask and DownloadFilesTask, each driven directly. The served tree
 * under Stand.www is the source, and the catalog folder under the app's external files directory
 * is the target, so the checks compare the two file by file. GenerateManifestTask takes the remote
 * file names and hashes and returns the names still to fetch, while DownloadFilesTask fetches a
 * list of names and reports progress. Runs finish asynchronously, so every check first waits on a
 * label or a callback flag.
 */
package com.valdazo.eso_mobile

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.valdazo.eso_mobile.activities.ActivityDownload
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.tasks.DownloadFilesTask
import com.valdazo.eso_mobile.tasks.GenerateManifestTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * A getter, so the directory is looked up on the application at each use.
     */
    private val storage get() = Stand.app.getExternalFilesDir(null)!!
    private val local get() = File(storage, "data/geo")
    private val served = File(Stand.www, "reference.example/eso/data/geo")

    @Before
    fun setUp() {
        // ServiceHub is reset and then initialized for each test, before any screen or task reads
        // it.
        Stand.reset()
        ServiceHub.initialize(Stand.app)
    }

    private fun screen(): ActivityDownload {
        // The cid and cname extras are the ones the list screen's download button passes.
        val intent = Intent(Stand.app, ActivityDownload::class.java).putExtra("cid", "geo").putExtra("cname", "Справочник горных пород")
        return Robolectric.buildActivity(ActivityDownload::class.java, intent).setup().get()
    }

    private fun ActivityDownload.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Starts the download with the screen's button and waits until the button offers a new one. */
    private fun ActivityDownload.download() {
        // The button both starts and stops a run; its label shows which, and its return to the
        // start label marks the end of the run.
        findViewById<Button>(R.id.buttonBegin).performClick()
        assertEquals("Остановить загрузку", text(R.id.buttonBegin))
        Stand.waitFor { text(R.id.buttonBegin) == "Начать загрузку" }
    }

    @Test
    fun downloadWritesTheOfflineCopyThenFetchesOnlyWhatChanged() {
        val activity = screen()
        assertEquals("Название ЭСО: Справочник горных пород", activity.text(R.id.esoTitle))
        // With no local copy, all twenty files are counted as needed.
        assertEquals("Необходимо загрузить файлов: 20", activity.text(R.id.fileAmount))
        assertEquals("Общий размер файлов ЭСО: 0 Мб", activity.text(R.id.esoSize))
        assertEquals("Всего загружено файлов: 0 из 20", activity.text(R.id.filesDownloaded))

        activity.download()
        assertEquals("Офлайн-версия ЭСО загружена", ShadowToast.getTextOfLatestToast())
        assertEquals("Всего загружено файлов: 20 из 20 (100%)", activity.text(R.id.filesDownloaded))
        // Afterwards the local folder holds exactly the served names, each byte for byte the same
        // as on the server.
        assertEquals(served.list()!!.sorted(), local.list()!!.sorted())
        served.listFiles()!!.forEach { assertTrue(it.readBytes().contentEquals(File(local, it.name).readBytes())) }
        // A complete copy makes offlineESOExists true, and the run raises esoListChanged.
        assertTrue(ServiceHub.offlineESOExists(Stand.app, ServiceHub.esoList[0]))
        assertTrue(ServiceHub.esoListChanged)

        // second run: only the missing file and the manifest are fetched again
        local.listFiles()!!.forEach { it.setLastModified(0) }
        File(local, "data-1.txt").delete()
        activity.download()
        assertEquals(listOf("data-1.txt", "manifest.txt"), local.listFiles()!!.filter { it.lastModified() != 0L }.map { it.name }.sorted())
        assertEquals("Всего загружено файлов: 20 из 20 (100%)", activity.text(R.id.filesDownloaded))
    }

    @Test
    fun fileMissingOnServerIsReported() {
        // One file is taken off the server, and the finally block puts it back, since the served
        // tree on disk is shared with the other tests.
        val missing = File(Stand.www, "files.example/eso/data/geo/term-3.txt")
        val kept = missing.readBytes()
        missing.delete()
        try {
            val activity = screen()
            activity.download()
            assertEquals("Офлайн-версия ЭСО загружена, но некоторые файлы получить не удалось", ShadowToast.getTextOfLatestToast())
            assertEquals("Ошибок загрузки: 1", activity.text(R.id.filesErrors))
            assertEquals("Некоторые файлы (1 шт.) были загружены с ошибкой. Рекомендуется повторить процесс актуализации ЭСО.",
                    activity.text(R.id.notDownloadedFiles))
            // The failed file is not written, and with one listed file absent offlineESOExists
            // turns false.
            assertFalse(File(local, "term-3.txt").exists())
            assertFalse(ServiceHub.offlineESOExists(Stand.app, ServiceHub.esoList[0]))

            // second press: an incremental update of the missing file, which fails again
            activity.download()
            assertEquals("Офлайн-версия ЭСО загружена, но некоторые файлы получить не удалось", ShadowToast.getTextOfLatestToast())
            assertEquals("Некоторые файлы (1 шт.) были загружены с ошибкой. Рекомендуется повторить процесс актуализации ЭСО.",
                    activity.text(R.id.notDownloadedFiles))
        } finally {
            missing.writeBytes(kept)
        }
    }

    @Test
    fun backIsRefusedWhileDownloading() {
        val activity = screen()
        // Back is refused while a run is under way; a second press of the button cancels it, and
        // back then closes the screen.
        activity.findViewById<Button>(R.id.buttonBegin).performClick()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Сначала нужно отменить загрузку ЭСО", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.buttonBegin).performClick()
        assertEquals("Начать загрузку", activity.text(R.id.buttonBegin))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Runs GenerateManifestTask over a remote manifest against the local copy; returns its list and counter. */
    private fun manifest(names: List<String>, hashes: List<String>): Pair<List<String>, Int> {
        var result: Pair<List<String>, Int>? = null
        GenerateManifestTask(object : GenerateManifestTask.GenerateManifestListener {
            override fun onProgressUpdate(progress: String) {}
            override fun onDownloadComplete(manifest: List<String>, counter: Int) { result = manifest to counter }
            override fun onDownloadFailure(msg: String?) {}
        }).execute(names, hashes, listOf("geo"), listOf(storage.path))
        Stand.waitFor { result != null }
        return result!!
    }

    @Test
    fun manifestDiffKeepsUnchangedFilesAndDeletesDropped() {
        local.mkdirs()
        // A local manifest record: name and cache are parallel lists, split on the separator, so
        // each name is paired with the hash at the same index.
        File(local, "manifest.txt").writeText("<--in\nname:a.txt<--!-->b.txt<--!-->c.txt<--!-->old.txt\ncache:1<--!-->2<--!-->3<--!-->4\nout-->")
        listOf("a.txt", "b.txt", "old.txt", "../outside.txt").forEach { File(local, it).writeText("x") }
        // a unchanged, b changed, c listed but absent, d new, old dropped
        val (list, counter) = manifest(listOf("a.txt", "b.txt", "c.txt", "d.txt"), listOf("1", "9", "3", "5"))
        assertEquals(listOf("b.txt", "c.txt", "d.txt", "manifest.txt"), list)
        assertEquals(1, counter)
        assertFalse(File(local, "old.txt").exists())
        assertTrue(File(local, "a.txt").exists())

        // a dropped name that leads out of the catalog's folder is not deleted
        File(local, "manifest.txt").writeText("<--in\nname:../outside.txt\ncache:1\nout-->")
        manifest(listOf("a.txt"), listOf("1"))
        assertTrue(File(local, "../outside.txt").exists())

        ServiceHub.incrementalUpdate = false
        // With incremental updates off there is no diff: the list is manifest.txt followed by
        // every remote name in the given order, and the counter is 0.
        assertEquals(listOf("manifest.txt", "a.txt", "b.txt") to 0, manifest(listOf("a.txt", "b.txt"), listOf("1", "9")))
    }

    @Test
    fun failedFileIsTriedTwiceLoggedAndReported() {
        // The same checks run with network optimization on and then off, since each setting takes
        // a different client path.
        for (optimized in listOf(true, false)) {
            ServiceHub.enableNetworkOptimization = optimized
            ServiceHub.errorMessages.clear()
            val progress = mutableListOf<List<Int>>()
            var done = false
            DownloadFilesTask(object : DownloadFilesTask.DownloadFilesListener {
                override fun onProgressUpdate(p: List<Int>) { progress.add(p) }
                override fun onDownloadComplete() { done = true }
                override fun onDownloadFailure(msg: String?) {}
            }).execute(listOf("geo"), listOf("roots.txt", "absent.txt", "../escape.txt"), listOf(storage.path))
            Stand.waitFor { done }
            // The first value of each report is the whole percent of earlier files done: 100 * 0 /
            // 3 = 0, 100 * 1 / 3 = 33, 100 * 2 / 3 = 66.
            assertEquals(listOf(listOf(0, 1, 0), listOf(33, 2, 2), listOf(66, 3, 3)), progress)
            // Four log entries, written as two tries for each of the two names that yield no file.
            assertEquals(2 * 2, ServiceHub.errorMessages.size)
            assertTrue(ServiceHub.errorMessages[0].endsWith("Ошибка загрузки файла обновления 'http://files.example/eso/data/geo/absent.txt"))
            assertTrue(File(local, "roots.txt").exists())
            assertFalse(File(local, "absent.txt").exists())
            // The escaping name must not create a file next to the catalog folder.
            assertFalse(File(storage, "data/escape.txt").exists())
        }
    }
}
