package com.valdazo.eso_mobile.tasks

import android.os.AsyncTask
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.importESO
import java.io.File
import java.io.FileReader

/**
 * Класс фоновой задачи по созданию манифеста ЭСО
 */
class GenerateManifestTask(private val listener: GenerateManifestListener?): AsyncTask<List<String>, String, Boolean>() {

    interface GenerateManifestListener {
        fun onProgressUpdate(progress: String)
        fun onDownloadComplete(manifest: List<String>, counter: Int)
        fun onDownloadFailure(msg: String?)
    }

    private var resultMessage: String? = null
    private var smartManifest: List<String>? = null
    private var counter = 0

    override fun onCancelled() {
        // Отмена задачи
    }

    /**
     * Передача сообщения о ходе выполнения в интерфейс
     */
    override fun onProgressUpdate(vararg message: String?) {
        listener?.onProgressUpdate(message[0]!!)
    }


    /**
     * Построение манифеста ЭСО
     *
     * @param params: 0 - список файлов из удаленного манифеста, 1 - хеши файлов из удаленного манифеста, 2 - ЭСО, 3 - целевая директория
     */
    override fun doInBackground(vararg params: List<String>?): Boolean? {
        val manifest = params[0]
        val cache = params[1]
        val eso = params[2]!!.first()
        val targetDir = params[3]!!.first()

        publishProgress("Чтение локального манифеста..")

        var localManifestFiles = listOf<String>()
        var localManifestFilesHash = listOf<String>()

        val localManifestFile = File(targetDir, "/data/$eso/manifest.txt")

        // Получение списка файлов из локального манифеста
        // Если локальный манифест присутствует
        if (localManifestFile.exists()) {
            val localManifestFileReader = FileReader(localManifestFile)

            val localManifestLines = localManifestFileReader.readLines()
            val localManifest = importESO(localManifestLines.toTypedArray()).first()
            localManifestFileReader.close()

            // Список файлов и хешей файлов обновления ЭСО из локального файла манифеста
            localManifestFiles = localManifest.name.split("<--!-->").toList()
            localManifestFilesHash = localManifest.cache.split("<--!-->").toList()
        }

        // Поиск различий с последней версией
        // и удаление ненужных файлов
        val remoteManifestFiles = manifest!!                 // Список файлов удаленного файла манифеста ЭСО
        val remoteManifestFilesHash = cache!!                 // Список хешей файлов удаленного файла манифеста ЭСО
        val smartManifestFiles: List<String>    // Список файлов-кандидатов на обновление

        if (ServiceHub.incrementalUpdate && localManifestFiles.size != 0) {
            // Режим "оптимального обновления" включен
            // Список файлов-различий между локальной версией манифеста и удалённой
            val diffRemoteManifestFiles = mutableListOf<String>()
            val countA = localManifestFiles.size
            val localFilesToRemove = mutableListOf<String>()
            for ((a, localfile) in localManifestFiles.withIndex()) {
                publishProgress("Поиск лишних файлов ($a из $countA)...")
                // Файл является лишним если отсутствует в удаленной версии манифеста
                if (!remoteManifestFiles.contains(localfile))
                    localFilesToRemove.add(localfile)
            }

            val countB = remoteManifestFiles.size
            for ((i, manifestfile) in remoteManifestFiles.withIndex()) {
                publishProgress("Проверка локальных файлов ($i из $countB)...")
                if (!localManifestFiles.contains(manifestfile))
                // Совпадений не найдено - добавить файл в закачку
                    diffRemoteManifestFiles.add(manifestfile)
                else {
                    // Найдено совпадение - но если в локальной версии отсутствует сам файл - добавить его в закачку
                    val finalfile = File( "$targetDir/data/$eso/$manifestfile" )
                    if (!finalfile.exists()) {
                        // Добавить в закачку
                        diffRemoteManifestFiles.add(manifestfile)
                    } else {
                        val c = localManifestFiles.indexOf(manifestfile)
                        val remoteManifestFileHash = remoteManifestFilesHash[i]
                        val localManifestFileHash = localManifestFilesHash[c]
                        if (remoteManifestFileHash != localManifestFileHash) {
                            // Добавить в закачку
                            diffRemoteManifestFiles.add(manifestfile)
                        }
                    }
                }
            }

            counter = remoteManifestFiles.size - diffRemoteManifestFiles.size
            // Удалить ненужные файлы
            publishProgress("Удаление ненужных файлов..")
            val esoDir = File( "$targetDir/data/$eso" )
            for (l in localFilesToRemove) {
                val removePath = File( "$targetDir/data/$eso/$l" )
                if (removePath.exists() && isInsideDir(esoDir, removePath))
                    removePath.delete()
            }

            // Попавшие под отбор файлы и файл манифеста в конце списка
            smartManifestFiles = diffRemoteManifestFiles + listOf("manifest.txt")
        }
        else
        // Режим "оптимального обновления" отключен - файл манифеста и все файлы
            smartManifestFiles = listOf("manifest.txt") + remoteManifestFiles

        smartManifest = smartManifestFiles

        return if (isCancelled) null else true
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(dirPath + File.separator)
    }

    /**
     * Действия при завершении задачи
     */
    override fun onPostExecute(result: Boolean?) {
        if (result == null || !result) {
            listener?.onDownloadFailure(resultMessage)
        } else {
            listener?.onDownloadComplete(smartManifest!!, counter)
        }
    }

}
