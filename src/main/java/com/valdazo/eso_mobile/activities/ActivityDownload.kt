/*
 * Shows an ESO's name, file count, total size and free space, then runs a two-stage offline
 * download started and stopped by one button. The file names, sizes and hashes come from a network
 * manifest as parallel lists. GenerateManifestTask runs first, and its completion callback starts
 * DownloadFilesTask with the manifest it produced. A non-null downloadTask marks a running job for
 * the button handler and for Back. counterStart and timeOfStart, set between the two stages, drive
 * the progress count and the time estimates.
 */
package com.valdazo.eso_mobile.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.valdazo.eso_mobile.R
import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.tasks.DownloadFilesTask
import com.valdazo.eso_mobile.tasks.GenerateManifestTask
import java.io.File
import java.util.Date

class ActivityDownload : AppCompatActivity() {
    /**
     * Created before the manifest stage starts, so it is already non-null during that stage; it is
     * cleared on cancel and in onDownloadComplete.
     */
    private var downloadTask: DownloadFilesTask? = null
    private var manifestGenerateTask: GenerateManifestTask? = null
    /**
     * Wall-clock milliseconds at which the file stage began; it is the base for elapsed and
     * remaining time.
     */
    private var timeOfStart: Long = 0
    /**
     * Count reported by the manifest stage; it is added to each progress count shown, and taken
     * back out for the time estimate.
     */
    private var counterStart: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        findViewById<Button>(R.id.buttonFromZip).visibility = View.GONE
        title = "Загрузка офлайн-версии ЭСО"
        // The "cid" extra is required: the !! throws if the intent lacks it.
        val esoId = intent.getStringExtra("cid")!!
        val esoName = intent.getStringExtra("cname")

    findViewById<TextView>(R.id.esoTitle).text = "Название ЭСО: $esoName"

        findViewById<ProgressBar>(R.id.progressDownload).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.notDownloadedFiles).setTextColor(Color.RED)

        // We need to query info about all files belonging to eso right here
        val targetDir = ESOMemoryReader.getTargetStorageDir(applicationContext)
        // bytesAvailable returns bytes, so dividing by 1024*1024 gives mebibytes; the
        // next line rounds to the nearest whole, e.g. 10.6 becomes 11.
        val availableMegabytes = bytesAvailable(targetDir).toFloat() / (1024 * 1024)
        val mbAvailable = Math.rint(availableMegabytes.toDouble()).toInt()
        findViewById<TextView>(R.id.freeSpace).text = "Объем свободного места: $mbAvailable Мб"
        val manifest = ESONetworkReader().readESOManifest(ESODataObject(esoId))
        // The three manifest fields are "<--!-->"-joined lists kept parallel by index: names here,
        // sizes and hashes below.
        val dataFileNames = manifest.name.split("<--!-->")
        val dataFileSizes = manifest.data.split("<--!-->")
        val dataFileHash = manifest.cache.split("<--!-->")
        // Each size must parse as a Long, or toLong throws; an empty data field splits to one
        // empty string and also throws. The summed size is divided by 1024*1024, as the free space
        // above, and rounded.
        val mbInFiles = Math.rint((dataFileSizes.map { s: String -> s.toLong() }.sum()
                .toFloat() / (1024 * 1024)).toDouble()).toInt()
        // The count shown and used for percentages is one more than the number of listed names.
        val cntFilesToDownload = dataFileNames.size + 1
        findViewById<TextView>(R.id.fileAmount).text = "Необходимо загрузить файлов: $cntFilesToDownload"
        findViewById<TextView>(R.id.esoSize).text = "Общий размер файлов ЭСО: $mbInFiles Мб"
        findViewById<TextView>(R.id.filesDownloaded).text = "Всего загружено файлов: 0 из $cntFilesToDownload"

        // Now add listeners for button click
        findViewById<Button>(R.id.buttonBegin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (downloadTask != null) {
                    // If task is not finished
                    downloadTask?.cancel(true)
                    manifestGenerateTask?.cancel(true)
                    findViewById<ProgressBar>(R.id.progressDownload).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.buttonBegin).text = "Начать загрузку"
                    findViewById<TextView>(R.id.currentStage).text = ""
                    downloadTask = null
                    manifestGenerateTask = null
                    findViewById<TextView>(R.id.timeLeftForDownload).text = "Оценка оставшегося времени: "
                } else {
                    // First task starting, old files deleting
                    removeOldESO(esoId)
                    findViewById<ProgressBar>(R.id.progressDownload).visibility = View.VISIBLE
                    findViewById<Button>(R.id.buttonBegin).text = "Остановить загрузку"
                    findViewById<TextView>(R.id.notDownloadedFiles).text = ""
                    findViewById<TextView>(R.id.notDownloadedFiles).setTextColor(Color.RED)
                    // A fresh list per run, shared by the progress and completion callbacks below.
                    val filesNotDownloaded: MutableList<String> = ArrayList()
                    var filesToDownload: List<String> = ArrayList()
                    downloadTask = DownloadFilesTask(object : DownloadFilesTask.DownloadFilesListener {
                        override fun onDownloadComplete() {
                            Toast.makeText(applicationContext, "Офлайн-версия ЭСО загружена"
                                    + if (filesNotDownloaded.size != 0) ", но некоторые файлы получить не удалось" else "", Toast.LENGTH_LONG).show()
                            downloadTask = null
                            findViewById<ProgressBar>(R.id.progressDownload).visibility = View.INVISIBLE
                            findViewById<Button>(R.id.buttonBegin).text = "Начать загрузку"
                            findViewById<Button>(R.id.buttonBegin).isEnabled = true
                            // The ESO list is reloaded from eso-list.txt in internal storage and
                            // the change flag is set.
                            val fileMainList = File(ESOMemoryReader.getInternalStorageDir(applicationContext), "eso-list.txt")
                            ServiceHub.getESOList(fileMainList)
                            ServiceHub.esoListChanged = true
                            findViewById<TextView>(R.id.currentStage).text = ""
                            if (filesNotDownloaded.size != 0) {
                                val cntErr = filesNotDownloaded.size
                                findViewById<TextView>(R.id.notDownloadedFiles).text = "Некоторые файлы ($cntErr шт.) были загружены с ошибкой. Рекомендуется повторить процесс актуализации ЭСО."
                                findViewById<TextView>(R.id.notDownloadedFiles).setTextColor(Color.BLUE)
                            }
                            findViewById<TextView>(R.id.timeLeftForDownload).text = "Оценка оставшегося времени: "
                        }

                        override fun onProgressUpdate(progress: List<Int>) {
                            // A non-zero progress[2] is a 1-based index into filesToDownload, the
                            // list handed to the download task, of a file that failed; 0 means this
                            // update reports no failure.
                            if (progress[2] != 0) {
                                filesNotDownloaded.add(filesToDownload[progress[2] - 1])
                                findViewById<TextView>(R.id.notDownloadedFiles).text = "Не удалось загрузить:\n" +
                                        filesNotDownloaded.joinToString("\n")
                            }
                            val encounteredErrors = filesNotDownloaded.size
                            // Shown count: progress[1] minus failures plus counterStart. E.g.
                            // progress[1]=10, 2 failures, counterStart=5 and 41 files give d=13
                            // and 13/41*100 = 31%.
                            val d = progress[1] - encounteredErrors + counterStart
                            val percentDone = (d.toFloat() / cntFilesToDownload.toFloat() * 100).toInt()
                            findViewById<ProgressBar>(R.id.progressDownload).progress = percentDone
                            findViewById<TextView>(R.id.filesDownloaded).text =
                                    "Всего загружено файлов: $d из $cntFilesToDownload ($percentDone%)"
                            if (encounteredErrors > 0) findViewById<TextView>(R.id.filesErrors).text = "Ошибок загрузки: $encounteredErrors"

                            val actualD = d - counterStart
                            // Both branches yield cntFilesToDownload - counterStart, since that is
                            // the full count when counterStart is 0.
                            val actualAll = if (counterStart==0) cntFilesToDownload else cntFilesToDownload - counterStart
                            val timeEstimation = getTimeEstimation(timeOfStart,Date().time,actualAll, actualD)
                            findViewById<TextView>(R.id.timeLeftForDownload).text = "Оценка оставшегося времени: " + timeEstimation.first
                            findViewById<TextView>(R.id.timeElapsed).text = "Затрачено времени: " + timeEstimation.second
                        }

                        override fun onDownloadFailure(msg: String?) {
                            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                        }
                    })
                    manifestGenerateTask = GenerateManifestTask(object : GenerateManifestTask.GenerateManifestListener {
                        override fun onDownloadComplete(manifest: List<String>, counter: Int) {
                            findViewById<TextView>(R.id.currentStage).text = "Загрузка файлов..."
                            // counterStart and timeOfStart must be set before execute, so the
                            // first progress update already uses them.
                            counterStart = counter
                            timeOfStart = Date().time
                            filesToDownload = manifest
                            // DownloadFilesTask takes three lists: the ESO id, the generated
                            // manifest and the target storage path.
                            downloadTask!!.execute(
                                    listOf(esoId),
                                    manifest,
                                    listOf(ESOMemoryReader.getTargetStorageDir(applicationContext).absolutePath)
                            )
                        }

                        override fun onProgressUpdate(progress: String) {
                            findViewById<TextView>(R.id.currentStage).text = progress
                        }

                        override fun onDownloadFailure(msg: String?) {
                            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                        }
                    })
                    // The update manifest is generated first; the file download starts once it is ready
                    findViewById<TextView>(R.id.currentStage).text = "Подготовка манифеста обновления.."
                    // Arguments: names and hashes from the network manifest, the ESO id and the
                    // target path; its completion callback launches the file download.
                    manifestGenerateTask!!.execute(
                            dataFileNames,
                            dataFileHash,
                            listOf(esoId),
                            listOf(ESOMemoryReader.getTargetStorageDir(applicationContext).absolutePath)
                    )
                }
            }
        })
        // Only a warning; the download can still be started. The advice differs by whether
        // external memory is already in use.
        if (mbAvailable < mbInFiles) { // Warn about insufficient free space
            if (ServiceHub.useExternalMemory) {
                findViewById<TextView>(R.id.notDownloadedFiles).text = "На вашем устройстве может оказаться недостаточно свободного места для загрузки данных. Рекомендуется использовать другую карту памяти"
            } else {
                findViewById<TextView>(R.id.notDownloadedFiles).text = "На вашем устройстве может оказаться недостаточно свободного места для загрузки данных. Рекомендуется использовать внешнюю карту памяти"
            }
        }
    }

    /**
     * Returns (remaining, elapsed) as text. Each shows seconds only while under a minute, minutes
     * only under an hour, and hours alone when minutes are zero. E.g. 3,725,000 ms is 1 h 2 min
     * and gives "1 ч 2 мин", while 3,600,000 ms gives "1 ч".
     */
    private fun getTimeEstimation(timeStart: Long, timeNow: Long, docsAll: Int, docsDownloaded: Int): Pair<String,String>{
        val timeWasted = timeNow - timeStart
        val hoursWasted = (timeWasted / (60 * 1000 * 60)).toInt()
        val minutesWasted = ((timeWasted / (60 * 1000)) % 60).toInt()
        val secondsWasted = ((timeWasted / 1000) % 60).toInt()
        val timeElapsed = if(hoursWasted==0 && minutesWasted==0) "$secondsWasted с"
        else if(hoursWasted==0) "$minutesWasted мин"
        else if(minutesWasted==0) "$hoursWasted ч"
        else "$hoursWasted ч $minutesWasted мин"

        // Linear extrapolation: remaining files over done files times elapsed time. E.g. 36 files,
        // 8 done, 120,000 ms elapsed gives 28/8*120,000 = 420,000 ms, shown as "7 мин".
        val timeWait: Float = (docsAll - docsDownloaded).toFloat() / docsDownloaded * timeWasted
        val hoursWait = (timeWait / (60 * 1000 * 60)).toInt()
        val minutesWait = ((timeWait / (60 * 1000)) % 60).toInt()
        val secondsWait = ((timeWait / 1000) % 60).toInt()

        val timeLeft = if(hoursWait==0 && minutesWait==0) "$secondsWait с"
        else if(hoursWait==0) "$minutesWait мин"
        else if(minutesWait==0) "$hoursWait ч"
        else "$hoursWait ч $minutesWait мин"
        return Pair(timeLeft, timeElapsed)
    }

    /**
     * Result is in bytes. On JELLY_BEAN_MR2 and later the Long getters are used; older levels use
     * the deprecated Int block size and count, widened before multiplying.
     */
    private fun bytesAvailable(file: File?): Long {
        val statFs = StatFs(file?.path)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getAvailableBytes(statFs)
        } else {
            @Suppress("DEPRECATION")
            statFs.blockSize.toLong() * statFs.availableBlocks.toLong()
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getAvailableBytes(stat: StatFs): Long {
        return stat.blockSizeLong * stat.availableBlocksLong
    }

    override fun onBackPressed() {
        // Back is refused while a job is running, including the manifest stage, because
        // downloadTask already exists then.
        if (downloadTask != null) {
            Toast.makeText(applicationContext, "Сначала нужно отменить загрузку ЭСО", Toast.LENGTH_SHORT).show()
        } else super.onBackPressed()
    }

    private fun removeOldESO(esoId: String) : Boolean{
        // With incremental updates nothing is deleted, so existing files can be reused. Otherwise
        // data/<esoId> under the target directory is removed; deleteRecursively returns false if
        // any part could not be deleted.
        if(ServiceHub.incrementalUpdate) return true
        val path = ESOMemoryReader.getTargetStorageDir(applicationContext).absolutePath + "/data/$esoId"
        val esoDir = File(path)
        return esoDir.deleteRecursively()
    }
}
